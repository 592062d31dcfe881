/*
 * Passes a fresh ResultCallback on each call, so whenever the view model calls back, the outcome
 * is written into the shared screen state.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

import com.lorvotix.mobile1c.core.backend.OperationResult

/** Завершение документа: результат операции сохраняется в состоянии экрана. */
internal class FinishAction(
    private val viewModel: OperationScanViewModel,
    private val result: MutableState<OperationResult?>,
) : () -> Unit {
    override fun invoke() = viewModel.finish(ResultCallback(result))
}
