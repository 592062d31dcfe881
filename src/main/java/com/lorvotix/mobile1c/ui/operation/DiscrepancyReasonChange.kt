/*
 * Stores each typed reason in the shared discrepancyReason state, which
 * FinishWithDiscrepancyAction reads when it is clicked.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

internal class DiscrepancyReasonChange(
    private val discrepancyReason: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(reason: String) { discrepancyReason.value = reason }
}
