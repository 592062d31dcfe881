/*
 * Checks planScanViolation, which returns the refusal text for a scan of an item against the
 * draft's lines under strict plan control, or null when the scan is allowed.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Strict plan control: a scan may reach the plan but not pass it; off-plan items are refused. */
class PlanScanRuleTest {
    /**
     * The box package has coefficient 6, so scanning 460009 adds 6 units.
     */
    private val item = Item("I1", "Молоко", barcode = "460001", unitId = "U", unit = "шт",
        packages = listOf(PackageInfo("460009", "BOX", "кор", 6.0)))
    private fun line(qty: Double, plan: Double?) = DraftLineEntity(transactionId = "t", lineId = null, itemId = "I1",
        barcode = "460001", name = "Молоко", qty = qty, qtyPlan = plan, unitId = "U", unitName = "шт",
        packageBarcode = null, coefficient = 1.0, markingSystem = null, markingCodesRaw = null)

    @Test
    fun planViolations() {
        assertEquals("⛔ Нет в задании: Молоко", planScanViolation(emptyList(), item, "460001"))
        // A line without a plan counts as off-plan, the same as having no line at all.
        assertEquals("⛔ Нет в задании: Молоко", planScanViolation(listOf(line(0.0, null)), item, "460001"))
        // 9 + 1 = 10 reaches the plan exactly, so the scan is allowed.
        assertNull(planScanViolation(listOf(line(9.0, 10.0)), item, "460001"))
        // The box barcode counts its coefficient: 5 + 6 > 10.
        assertEquals("⛔ Сверх плана: Молоко — в задании 10, набрано 5",
            planScanViolation(listOf(line(5.0, 10.0)), item, "460009"))
    }
}
