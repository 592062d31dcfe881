/*
 * Finishes the operation with a discrepancy. It reads the reason state at click time and passes a
 * DiscrepancyResultHandler, so the outcome is written into the result state.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

import com.lorvotix.mobile1c.core.backend.OperationResult

internal class FinishWithDiscrepancyAction(
    private val viewModel: OperationScanViewModel,
    private val discrepancyReason: MutableState<String>,
    private val result: MutableState<OperationResult?>,
) : Function0<Unit> {
    override fun invoke() = viewModel.finishWithDiscrepancy(
        discrepancyReason.value,
        DiscrepancyResultHandler(result),
    )
}
