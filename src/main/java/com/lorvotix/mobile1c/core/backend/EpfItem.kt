/*
 * Immutable serializable record of one item line: identifiers, barcode, quantity and unit, plus
 * optional packaging, marking, price, series and comment data.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Decoding fails without itemId, barcode, qty, unitId or unitName; properties with defaults may be
 * left out.
 */
@Serializable
data class EpfItem(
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
    val comment: String? = null
)
