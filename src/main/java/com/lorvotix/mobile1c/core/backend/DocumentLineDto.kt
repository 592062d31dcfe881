/*
 * Holds one document line as it arrives from the backend and turns it into the domain
 * DocumentLine.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.MarkingSystem
import kotlinx.serialization.Serializable

/**
 * Deserialization fails when lineId, itemId, unitId or unit is missing, while other fields fall
 * back to their defaults.
 */
@Serializable
data class DocumentLineDto(
    val lineId: String,
    val itemId: String,
    val barcode: String = "",
    val name: String = "",
    val article: String = "",
    val unitId: String,
    val unit: String,
    val qtyPlan: Double = 0.0,
    val requiresMarking: Boolean = false,
    val markingSystem: MarkingSystem? = null,
    val markingGroup: String? = null,
) {
    /**
     * Arguments go by position, so their order must match DocumentLine's parameters, or same-typed
     * Strings get swapped silently.
     */
    fun toDomain(): DocumentLine = DocumentLine(
        lineId, itemId, barcode, name, article, unitId, unit, qtyPlan,
        requiresMarking, markingSystem, markingGroup,
    )
}
