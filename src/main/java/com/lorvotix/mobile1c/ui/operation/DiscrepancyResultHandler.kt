/*
 * Callback handed to finishWithDiscrepancy; it stores the returned OperationResult in shared
 * state, replacing any earlier value, so composables reading that state can react.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

import com.lorvotix.mobile1c.core.backend.OperationResult

/** Замыкание результата завершения: result.value = operationResult. */
internal class DiscrepancyResultHandler(
    private val result: MutableState<OperationResult?>,
) : Function1<OperationResult, Unit> {
    override fun invoke(operationResult: OperationResult) { result.value = operationResult }
}
