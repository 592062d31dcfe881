package com.lorvotix.mobile1c.core.backend

/** Вид цен 1С. */
data class PriceType(val id: String, val name: String)
