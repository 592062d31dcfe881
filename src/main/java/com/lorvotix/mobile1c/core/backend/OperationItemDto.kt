/*
 * Holds one operation line item as a kotlinx-serializable data class, so it can be turned to and
 * from formats such as JSON.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Only itemId, barcode, qty, unitId and unitName must be present when decoding; a missing
 * coefficient becomes 1.0 and missing markingCodes an empty list.
 */
@Serializable
data class OperationItemDto(
    val lineId: String? = null,
    val itemId: String,
    val barcode: String,
    val qty: Double,
    val unitId: String,
    val unitName: String,
    val packageBarcode: String? = null,
    val coefficient: Double = 1.0,
    val markingSystem: String? = null,
    val markingCodes: List<String> = emptyList(),
    val price: Double? = null,
    val series: String? = null,
    val comment: String? = null,
)
