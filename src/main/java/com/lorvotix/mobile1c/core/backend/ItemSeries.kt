package com.lorvotix.mobile1c.core.backend

/** Серия/партия номенклатуры. */
data class ItemSeries(
    val id: String,
    val number: String,
    /** Срок годности либо пустая строка. */
    val expiryDate: String = "",
)
