@file:JvmName("OperationScanViewModelKt")

package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.model.Item

/**
 * Returns a refusal message, or null when the scan fits the plan. Only the first draft line for
 * this item is checked.
 */
fun planScanViolation(
    lines: List<DraftLineEntity>,
    item: Item,
    scannedBarcode: String,
): String? {
    val line = lines.firstOrNull { it.itemId == item.id }
    val plan = line?.qtyPlan
    if (line == null || plan == null) {
        return "⛔ Нет в задании: ${item.name}"
    }
    // Объём события: коэффициент упаковки по отсканированному штрихкоду; фолбэк 1.
    val coef = item.packageByBarcode(scannedBarcode)?.coefficient ?: 1.0
    // Plan 10, qty 9, coefficient 2: 11 > 10, refused; reaching exactly the plan is allowed.
    if (line.qty + coef > plan) {
        return "⛔ Сверх плана: ${item.name} — в задании ${formatQtyShort(plan)}, набрано ${formatQtyShort(line.qty)}"
    }
    return null
}

/**
 * Whole values print without a fraction: 5.0 gives "5", 2.5 stays "2.5".
 */
fun formatQtyShort(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
