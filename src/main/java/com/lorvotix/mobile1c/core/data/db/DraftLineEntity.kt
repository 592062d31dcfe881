package com.lorvotix.mobile1c.core.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * No foreign key to the operation (the schema has none): lines are deleted by transactionId; the
 * transactionId index keeps that and getLines from scanning the whole table.
 */
@Entity(
    tableName = "draft_line",
    indices = [Index("transactionId")]
)
/**
 * id = 0 marks an unsaved line; insertLine returns the generated id. Generated ids keep rising, so
 * ORDER BY id gives insertion order.
 */
data class DraftLineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: String,
    val lineId: String?,
    val itemId: String,
    val barcode: String,
    val name: String,
    val qty: Double,
    // Плановое количество в документе. null → плана нет.
    val qtyPlan: Double? = null,
    val unitId: String,
    val unitName: String,
    val packageBarcode: String?,  // штрихкод упаковки
    val coefficient: Double,
    val markingSystem: String?,
    val markingCodesRaw: String?,
    // Остаток на складе по этой строке. null → нет сведений.
    val stockOnWarehouse: Double? = null,
    // Цена по строке. null → цена не задана.
    val price: Double? = null,
    // Серия по строке. null → строка без серии.
    val seriesId: String? = null,
    val seriesNumber: String? = null,
    // Комментарий к строке.
    val comment: String? = null,
)
