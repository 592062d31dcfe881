/*
 * No-argument click handler that forwards to the view model's dismissPlanRefreshedNotice.
 */
package com.lorvotix.mobile1c.ui.operation

internal class DismissPlanRefreshedNoticeAction(
    private val viewModel: OperationScanViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.dismissPlanRefreshedNotice()
}
