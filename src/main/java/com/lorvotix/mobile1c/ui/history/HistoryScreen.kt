/*
 * Shows the history of draft operations as a Compose screen. HistoryScreen collects the view
 * model's operations and asks the view model which of them the current filter shows. It renders
 * them in a lazy list below a scrollable tab row built from HistoryFilter entries. Tapping a row
 * hands its operation name and transactionId to onContinue. When the view model allows export, a
 * top-bar button starts it, and exportMessage surfaces in a snackbar. HistoryRow and StatusBadge
 * draw one entity, mapping its operation and status strings to labels, with fallbacks for strings
 * they don't recognise.
 */
package com.lorvotix.mobile1c.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvotix.mobile1c.core.data.db.DraftOperationEntity
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.ui.operation.metaFor

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    onContinue: (operation: String, txId: String) -> Unit,
    onBack: () -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED, so the list stops updating
    // while the screen is in the background.
    val all by viewModel.operations.collectAsStateWithLifecycle()
    // This is not remembered, so the filtered list is rebuilt from the full list on every
    // recomposition.
    val visible = viewModel.visible(all)
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the message, so a new message restarts the effect and cancels any pending one.
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearExportMessage
    // runs only after the user has seen it.
    LaunchedEffect(viewModel.exportMessage) {
        viewModel.exportMessage?.let {
            snackbar.showSnackbar(it)
            viewModel.clearExportMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("История") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    if (viewModel.canExport) {
                        // The timestamp is taken at the moment of the tap and passed to export.
                        IconButton(onClick = { viewModel.export(System.currentTimeMillis()) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Экспорт")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The selected index is the filter's ordinal. This matches the tab positions only
            // because the tabs are emitted in HistoryFilter.entries order.
            ScrollableTabRow(
                selectedTabIndex = viewModel.filter.ordinal,
                edgePadding = 8.dp,
            ) {
                HistoryFilter.entries.forEach { filter ->
                    Tab(
                        selected = viewModel.filter == filter,
                        onClick = { viewModel.selectFilter(filter) },
                        text = { Text(filter.label) },
                    )
                }
            }
            // The check is on the filtered list, so "Пусто" also appears when operations exist but
            // the current filter hides all of them.
            if (visible.isEmpty()) {
                Text(
                    "Пусто",
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.outline,
                )
            } else {
                LazyColumn {
                    // The raw operation name and the row's transactionId open that draft's scan route.
                    items(visible) { op ->
                        HistoryRow(op, onClick = { onContinue(op.operation, op.transactionId) })
                    }
                }
            }
        }
    }
}

@Composable
private fun HistoryRow(entity: DraftOperationEntity, onClick: () -> Unit) {
    // Unknown operation names fall back to a bullet and the raw operation string
    val meta = runCatching { metaFor(OperationType.valueOf(entity.operation)) }.getOrNull()
    // clickable comes before padding, so the tappable area includes the padding around the row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(meta?.emoji ?: "•", modifier = Modifier.padding(end = 12.dp))
        // Weight 1 lets the text column take all remaining width, which pushes the status badge to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(meta?.label ?: entity.operation, fontWeight = FontWeight.Medium)
            Text(
                entity.updatedAt,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            // The document number line appears only when the entity has one.
            entity.documentNumber?.let {
                Text("Документ 1С: №$it", style = MaterialTheme.typography.bodySmall)
            }
            // The error text appears only when lastError is non-null.
            entity.lastError?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        StatusBadge(entity.status)
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Status is matched as an exact string. Any other value, including lowercase or unknown ones,
    // shows "Черновик" in the outline colour. For example, "READY" gives "К отправке" in tertiary,
    // the same colour as "SENDING".
    val (label, color) = when (status) {
        "SENDING" -> "Отправляется" to MaterialTheme.colorScheme.tertiary
        "ACCEPTED" -> "Принят 1С" to MaterialTheme.colorScheme.primary
        "ERROR" -> "Ошибка" to MaterialTheme.colorScheme.error
        "READY" -> "К отправке" to MaterialTheme.colorScheme.tertiary
        else -> "Черновик" to MaterialTheme.colorScheme.outline
    }
    Text(label, color = color, style = MaterialTheme.typography.labelMedium)
}
