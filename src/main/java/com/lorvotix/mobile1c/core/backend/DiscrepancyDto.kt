/*
 * Decodes one discrepancy with kotlinx.serialization, where fields that have defaults may be
 * absent from the input, and converts it to the domain Discrepancy.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class DiscrepancyDto(
    val id: String,
    val type: String,
    val number: String = "",
    val date: String = "",
    val warehouse: String = "",
    val partner: String = "",
    val details: String = "",
    val article: String = "",
    val resultType: String = "",
    val expectedQty: Double = 0.0,
    val receivedQty: Double = 0.0,
) {
    /**
     * Arguments go by position, so the field order here must match Discrepancy's constructor.
     */
    fun toDomain() = Discrepancy(id, type, number, date, warehouse, partner, details, article, resultType, expectedQty, receivedQty)
}
