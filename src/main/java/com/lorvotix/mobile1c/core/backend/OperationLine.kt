/*
 * Holds one operation line as an immutable value, in which the item, barcode, quantity and unit
 * are required.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.MarkingSystem

/**
 * Each optional field defaults to null, except coefficient, which defaults to 1.0, and
 * markingCodes, which defaults to an empty list.
 */
data class OperationLine(
    val lineId: String?,
    val itemId: String,
    val barcode: String,
    val qty: Double,
    val unitId: String,
    val unitName: String,
    val packageBarcode: String? = null,
    val coefficient: Double = 1.0,
    val markingSystem: MarkingSystem? = null,
    val markingCodes: List<String> = emptyList(),
    val price: Double? = null,
    val series: String? = null,
    val comment: String? = null,
)
