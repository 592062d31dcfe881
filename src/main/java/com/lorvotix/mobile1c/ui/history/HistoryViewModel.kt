/*
 * Exposes every stored operation as a `StateFlow` by observing the DAO with all `DraftStatus`
 * names. The flow stays active while the UI is subscribed and for 5 seconds after the last
 * subscriber leaves. The UI keeps the selected tab in `filter` and passes the current list to
 * `visible()`, which returns the matching subset. `export` runs at most one export at a time and
 * reports its outcome in `exportMessage` until `clearExportMessage` is called.
 */
package com.lorvotix.mobile1c.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.data.db.DraftDao
import com.lorvotix.mobile1c.core.data.db.DraftOperationEntity
import com.lorvotix.mobile1c.core.data.db.DraftStatus
import com.lorvotix.mobile1c.core.data.repo.DraftExporter
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Журнал операций: список всех операций, фильтр по статусу и экспорт.
 *  Доступность экспорта UI читает из [canExport]. */
class HistoryViewModel(
    draftDao: DraftDao,
    private val exporter: DraftExporter,
    val canExport: Boolean,
) : ViewModel() {

    /** Всегда актуальный список операций. */
    val operations: StateFlow<List<DraftOperationEntity>> =
        draftDao.observeByStatus(DraftStatus.entries.map { it.name })
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * `visible()` reads this state, so a UI that calls it during composition redraws when the tab
     * changes; the flow itself is never re-queried.
     */
    var filter by mutableStateOf(HistoryFilter.ALL); private set
    var exportMessage by mutableStateOf<String?>(null); private set
    var exporting by mutableStateOf(false); private set

    fun selectFilter(f: HistoryFilter) {
        filter = f
    }

    /** Экспортирует неотправленные операции. */
    fun export(timestamp: Long) {
        // While an export is still running, repeated taps are ignored.
        if (exporting) return
        exporting = true
        viewModelScope.launch {
            // Any exception thrown by `exportPending` becomes null here, which produces the
            // generic error message below.
            val result = runCatching { exporter.exportPending(timestamp) }.getOrNull()
            exporting = false
            // For example, a count of 3 with path p produces "Экспортировано: 3 · p".
            exportMessage = result?.let { "Экспортировано: ${it.count} · ${it.path}" }
                ?: "Ошибка экспорта"
        }
    }

    fun clearExportMessage() {
        exportMessage = null
    }

    /** Операции, отфильтрованные по выбранной вкладке. */
    fun visible(all: List<DraftOperationEntity>): List<DraftOperationEntity> = when (filter) {
        HistoryFilter.ALL -> all
        // Statuses are compared as plain strings, so an operation whose status matches none of
        // these strings appears only under ALL.
        HistoryFilter.DRAFTS -> all.filter {
            it.status == "DRAFT" || it.status == "READY"
        }
        // Only ACCEPTED counts as sent, so an operation with any other status never shows on this
        // tab.
        HistoryFilter.SENT -> all.filter { it.status == "ACCEPTED" }
        HistoryFilter.ERRORS -> all.filter { it.status == "ERROR" }
    }
}
