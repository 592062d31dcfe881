/*
 * Serializable form of one item movement; absent fields take empty-text or zero defaults.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ItemMovementDto(
    val date: String = "",
    val document: String = "",
    val documentId: String = "",
    val qty: Double = 0.0,
    val warehouse: String = "",
) {
    /**
     * Copies every field unchanged into the domain ItemMovement.
     */
    fun toDomain() = ItemMovement(date = date, document = document, documentId = documentId, qty = qty, warehouse = warehouse)
}
