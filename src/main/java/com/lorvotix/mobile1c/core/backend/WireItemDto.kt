package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MarkingSystem
import com.lorvotix.mobile1c.core.model.StockByWarehouse
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the payload; id, name, barcode, unitId and unit must
 * always be present.
 */
@Serializable
data class WireItemDto(
    val id: String,
    val name: String,
    val article: String = "",
    val barcode: String,
    val unitId: String,
    val unit: String,
    val isFractional: Boolean = false,
    val precision: Int = 0,
    val packages: List<PackageDtoWire> = emptyList(),
    val stock: Double = 0.0,
    val requiresMarking: Boolean = false,
    val markingSystem: MarkingSystem? = null,
    val markingGroup: String? = null,
    val price: Double? = null,
    val stocks: List<StockByWarehouse> = emptyList(),
    val usesSeries: Boolean = false,
) {
    /**
     * warehouseId is used only when stocks is empty; otherwise the listed stocks are kept and the
     * flat stock is ignored.
     */
    fun toItem(warehouseId: String): Item {
        val pkgs = packages.map { it.toDomain() }
        // Without per-warehouse stocks, the flat stock value is assigned to the given warehouse.
        val warehouseStocks = if (stocks.isEmpty()) listOf(StockByWarehouse(warehouseId, stock)) else stocks
        // Arguments are positional, so their order must follow the Item constructor: warehouseStocks
        // comes before price here, unlike the field order above.
        return Item(
            id, name, article, barcode, unitId, unit, isFractional, precision,
            pkgs, requiresMarking, markingSystem, markingGroup, warehouseStocks, price, usesSeries,
        )
    }
}
