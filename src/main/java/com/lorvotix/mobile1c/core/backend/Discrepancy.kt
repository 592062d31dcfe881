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
)
