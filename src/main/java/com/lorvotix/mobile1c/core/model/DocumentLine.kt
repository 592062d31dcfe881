/*
 * Holds one document line: item identity, barcode, unit, planned quantity and optional marking
 * requirements.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes it, and input may omit name, article or marking fields, which then
 * take their defaults.
 */
@Serializable
data class DocumentLine(
    val lineId: String,
    val itemId: String,
    val barcode: String,
    val name: String = "",
    val article: String = "",
    val unitId: String,
    val unit: String,
    val qtyPlan: Double,
    val requiresMarking: Boolean = false,
    val markingSystem: MarkingSystem? = null,
    val markingGroup: String? = null
)
