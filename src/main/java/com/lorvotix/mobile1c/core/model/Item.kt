/*
 * Describes a serializable catalogue item with units, packages, marking fields and per-warehouse
 * stock, plus lookups by warehouse and by scanned package barcode.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val name: String,
    val article: String = "",
    val barcode: String,
    val unitId: String,
    val unit: String,
    val isFractional: Boolean = false,
    val precision: Int = 0,
    val packages: List<PackageInfo> = emptyList(),
    val requiresMarking: Boolean = false,
    val markingSystem: MarkingSystem? = null,
    val markingGroup: String? = null,
    val stocks: List<StockByWarehouse> = emptyList(),
    val price: Double? = null,
    val usesSeries: Boolean = false,
) {
    /**
     * The first matching entry wins, and a missing warehouse yields 0.0 rather than null.
     */
    fun stockOn(warehouseId: String): Double =
        stocks.firstOrNull { it.warehouseId == warehouseId }?.qty ?: 0.0

    /**
     * Matches the package barcode exactly and returns null when no package matches.
     */
    fun packageByBarcode(scanned: String): PackageInfo? = packages.firstOrNull { it.barcode == scanned }
}
