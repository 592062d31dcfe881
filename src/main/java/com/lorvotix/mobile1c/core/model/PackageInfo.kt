/*
 * Serializable record tying a barcode to a unit id, unit name and numeric coefficient.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PackageInfo(
    val barcode: String,
    val unitId: String,
    val unitName: String,
    val coefficient: Double,
)
