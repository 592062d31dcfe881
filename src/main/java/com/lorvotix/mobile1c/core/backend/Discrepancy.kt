package com.lorvotix.mobile1c.core.backend

/**
 * Доменная модель расхождения.
 */
data class Discrepancy(
    val id: String,
    val type: String,
    val number: String,
    val date: String,
    val warehouse: String,
    val partner: String,
    val details: String,
    /** Строка расхождения: артикул, вид результата, план и факт приёмки. */
    val article: String = "",
    val resultType: String = "",
    val expectedQty: Double = 0.0,
    val receivedQty: Double = 0.0,
)
