/*
 * Click handler that starts item creation through the view model.
 */
package com.lorvotix.mobile1c.ui.operation

internal class StartCreateItemAction(private val viewModel: OperationScanViewModel) : () -> Unit {
    override fun invoke() = viewModel.startCreateItem()
}
