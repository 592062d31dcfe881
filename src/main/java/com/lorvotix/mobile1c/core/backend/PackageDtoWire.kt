/*
 * Holds serializable package data and converts it into the domain PackageInfo.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.PackageInfo

import kotlinx.serialization.Serializable

/** Wire-формат [PackageInfo]. */
@Serializable
data class PackageDtoWire(
    val barcode: String,
    val unitId: String,
    val unitName: String,
    val coefficient: Double,
) {
    /**
     * Arguments are positional, so they must follow PackageInfo's constructor parameter order.
     */
    fun toDomain() = PackageInfo(barcode, unitId, unitName, coefficient)
}
