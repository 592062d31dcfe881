/*
 * Callback that stores an operation result in Compose state, so any UI reading that state
 * recomposes.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

import com.lorvotix.mobile1c.core.backend.OperationResult

internal class ResultCallback(private val result: MutableState<OperationResult?>) : (OperationResult) -> Unit {
    override fun invoke(operationResult: OperationResult) {
        result.value = operationResult
    }
}
