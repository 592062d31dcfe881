/*
 * Text-change handler that forwards each manual-input edit to the view model's
 * onManualInputChange.
 */
package com.lorvotix.mobile1c.ui.operation

internal class ManualInputChangeAction(
    private val viewModel: OperationScanViewModel,
) : Function1<String, Unit> {
    override fun invoke(input: String) = viewModel.onManualInputChange(input)
}
