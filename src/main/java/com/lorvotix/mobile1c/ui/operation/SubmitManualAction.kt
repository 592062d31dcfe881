/*
 * Click handler that asks the view model to submit manual entry.
 */
package com.lorvotix.mobile1c.ui.operation

internal class SubmitManualAction(private val viewModel: OperationScanViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitManual()
}
