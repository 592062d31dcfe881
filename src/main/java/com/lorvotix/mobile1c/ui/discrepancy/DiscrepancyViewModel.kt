/*
 * Holds the Compose state for the discrepancy screen: it loads the list from the backend and sends
 * one resolution at a time for an item. After a successful resolution it reloads the list. Both
 * `refresh` and `resolve` set `loading` before they launch their coroutine. Errors and
 * confirmations stay in `message` until `clearMessage` is called. When `readOnly` is set,
 * `resolve` only posts a notice and never calls the backend.
 */
package com.lorvotix.mobile1c.ui.discrepancy

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.Discrepancy
import com.lorvotix.mobile1c.core.backend.DiscrepancyResolution
import com.lorvotix.mobile1c.core.backend.OperationBackend
import kotlinx.coroutines.launch

/** Экран расхождений: загрузка, принятие решения, запись в 1С. */
class DiscrepancyViewModel(
    private val backend: OperationBackend,
    private val userId: String,
    val readOnly: Boolean = false,
) : ViewModel() {
    var items by mutableStateOf<List<Discrepancy>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Loading starts as soon as the view model is created, so the screen opens with `loading` set
     * to true.
     */
    init { refresh() }

    fun refresh() {
        loading = true
        viewModelScope.launch {
            backend.getDiscrepancies()
                .onSuccess { items = it }
                .onFailure { message = it.message }
            // This line runs after both success and failure, and on failure `items` keeps its
            // previous contents.
            loading = false
        }
    }

    fun resolve(item: Discrepancy, decision: String, reason: String, replacement: String?) {
        if (readOnly) {
            message = "Лицензия приостановлена — доступен только просмотр"
            return
        }
        // This stays true on success because `refresh` clears it only when the reload finishes;
        // only the failure branch resets it here.
        loading = true
        viewModelScope.launch {
            // A blank replacement is sent as null, so "  " becomes null, while "X1" is sent
            // unchanged.
            backend.resolveDiscrepancy(
                DiscrepancyResolution(
                    item.id, item.type, decision,
                    reason, userId,
                    replacement?.takeIf { it.isNotBlank() },
                ),
            ).onSuccess {
                message = "Решение записано в 1С"
                // This confirmation stays visible unless the reload fails, in which case the
                // reload's error text replaces it.
                refresh()
            }.onFailure { e ->
                message = e.message
                loading = false
            }
        }
    }

    fun clearMessage() { message = null }
}
