/*
 * Builds the item search screen, which shows either a search list or the card of one selected
 * item, depending on whether the view model holds a selection. All state is read from
 * SearchViewModel, and every user action is passed back to it as a method reference, so the screen
 * itself keeps no state. The hardware keyboard-wedge scanner is switched on only while this screen
 * is in composition. In card mode the screen offers barcode binding steps; in list mode it offers
 * the query field, the results and, when a code is pending, an item-creation dialog.
 */
package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.scanner.KeyboardWedgeScanner

/**
 * Search / item card. This screen is the keyboard-wedge target: the scanner is
 * enabled only while Search is composed and disabled on dispose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(viewModel: SearchViewModel, keyboardWedge: KeyboardWedgeScanner, onOpenCamera: () -> Unit, onBack: () -> Unit) {
    // Keyed on Unit, the effect runs once each time the screen enters composition, so the wedge is
    // enabled on entry and disabled in onDispose when the screen leaves. Hardware scans therefore
    // reach this screen only while it is shown.
    DisposableEffect(Unit) {
        keyboardWedge.enabled = true
        onDispose { keyboardWedge.enabled = false }
    }
    // The back arrow first drops the current selection and so returns to the results list; onBack
    // is called only when no item is selected.
    Scaffold(topBar = {
        TopAppBar(title = { Text(SearchStrings.Search.navTitle) }, navigationIcon = {
            IconButton(onClick = { if (viewModel.selected != null) viewModel.clearSelection() else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = SearchStrings.Common.back)
            }
        }, actions = { IconButton(onClick = onOpenCamera) { Icon(Icons.Default.CameraAlt, contentDescription = SearchStrings.Search.scanItemHint) } })
    }) { padding ->
        val selected = viewModel.selected
        // The selection is copied into a local val so the branch can use it as a non-null Item;
        // the rest of the composable switches between card mode and list mode on this value.
        if (selected != null) {
            Column(Modifier.padding(padding).padding(16.dp)) {
                ItemCard(item = selected, warehouseId = viewModel.warehouseId, warehouses = viewModel.warehouses)
                // The item was found via a DataMatrix marking code; show the
                // captured code so the operator sees it was recognized.
                viewModel.scannedMarkingCode?.let {
                    Spacer(Modifier.height(12.dp))
                    Text("▣ Маркировка DataMatrix распознана", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Text(it, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
                // The view model's loadMovements is passed in as a callback, so MovementsSection
                // can request loading without holding the view model.
                MovementsSection(viewModel.movements, viewModel.movementsLoading, viewModel.movementsError, viewModel::loadMovements)
                Spacer(Modifier.height(16.dp))
                // The binding result message is shown in the primary color when bindingSucceeded
                // is true and in the error color otherwise.
                viewModel.bindingMessage?.let { msg ->
                    val color = if (viewModel.bindingSucceeded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    Text(msg, color = color, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                }
                when {
                    // The when takes only the first matching branch, so the order decides the
                    // result. An active binding wait hides all other binding options. For example,
                    // with pendingBarcode set, canBindBarcode true and a blank item barcode, only
                    // the bind-pending button appears, not the start-binding button. If
                    // canBindBarcode is false and the barcode is blank, no branch matches and
                    // nothing is shown.
                    viewModel.awaitingBarcode -> {
                        Text("Отсканируйте обычный штрихкод с упаковки", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = onOpenCamera, modifier = Modifier.fillMaxWidth()) { Text(SearchStrings.Search.scanWithCamera) }
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = viewModel.manualBindingInput,
                            onValueChange = viewModel::onManualBindingInputChange,
                            label = { Text(SearchStrings.Barcode.manualBindingLabel) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The manual submit button stays disabled while the input is empty or
                        // contains only whitespace, because isNotBlank is false for both.
                        Button(
                            onClick = viewModel::submitManualBindingBarcode,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = viewModel.manualBindingInput.isNotBlank(),
                        ) { Text(SearchStrings.Barcode.manualBindingSubmit) }
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = viewModel::cancelBarcodeBinding, modifier = Modifier.fillMaxWidth()) {
                            Text(SearchStrings.Common.cancel)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    viewModel.pendingBarcode != null && viewModel.canBindBarcode && selected.barcode.isBlank() -> {
                        // The button is disabled while a bind is running, so a second tap cannot
                        // start another bind of the same code.
                        Button(onClick = viewModel::bindPendingBarcode, modifier = Modifier.fillMaxWidth(), enabled = !viewModel.binding) {
                            Text("Привязать код ${viewModel.pendingBarcode}")
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    viewModel.canBindBarcode && selected.barcode.isBlank() -> {
                        Button(onClick = viewModel::startBarcodeBinding, modifier = Modifier.fillMaxWidth()) {
                            Text(SearchStrings.Barcode.awaitingBinding)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // This branch is reached only when the item already has a non-blank barcode
                    // and the branches above did not match.
                    selected.barcode.isNotBlank() -> {
                        Text("Штрихкод уже привязан", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // Clearing the selection makes viewModel.selected null, and the next recomposition
                // shows the list branch below.
                Button(onClick = viewModel::clearSelection) { Text(SearchStrings.Search.backToResults) }
            }
        } else {
            Column(Modifier.padding(padding).fillMaxSize()) {
                Text("Сканируйте товар аппаратной кнопкой или найдите по названию", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = viewModel.query,
                    onValueChange = viewModel::onQueryChange,
                    label = { Text(SearchStrings.Search.queryHint) },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    singleLine = true,
                )
                // The same error slot also carries the message that follows a DataMatrix read,
                // which is why its color depends on scannedMarkingCode rather than on the error
                // text.
                viewModel.error?.let {
                    // After a DataMatrix read the message is shown in the primary
                    // color; any other error stays red.
                    val color = if (viewModel.scannedMarkingCode != null)
                        MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = color)
                }
                // A pending barcode in list mode means a scanned code is waiting for an item. The
                // hint asks the user to pick one, and once an item is selected the card's bind
                // branch can attach the code.
                if (viewModel.pendingBarcode != null) {
                    Text(
                        "Введите название или артикул, выберите товар — появится кнопка привязки штрихкода.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Item creation is offered only when the user may create items;
                    // otherwise only the hint above is shown.
                    if (viewModel.canCreateItems) {
                        Button(
                            onClick = viewModel::startCreateItem,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        ) { Text("➕ Создать товар с кодом ${viewModel.pendingBarcode}") }
                    }
                }
                // The results are read once so that the size and the key lambda use the same list.
                // Keys come from item ids, so rows keep their identity when the list changes.
                // Compose rejects duplicate keys, so the ids must be unique within one result
                // list.
                val results = viewModel.results
                LazyColumn {
                    items(results.size, key = { results[it].id }) { index ->
                        val item = results[index]
                        ResultRow(item) { viewModel.select(item) }
                        HorizontalDivider()
                    }
                }
            }
            // The dialog is composed beside the list column, inside the list branch only. orEmpty
            // passes an empty barcode if pendingBarcode is null while the dialog is open.
            if (viewModel.showCreateDialog) {
                CreateItemDialog(
                    barcode = viewModel.pendingBarcode.orEmpty(),
                    busy = viewModel.creating,
                    errorText = viewModel.createError,
                    onCreate = viewModel::createItem,
                    onDismiss = viewModel::dismissCreateItem,
                )
            }
        }
    }
}

/**
 * Shows one search result as a full-width clickable row: the name on the first line, then the
 * article, the barcode and an optional price on a second, smaller line.
 */
@Composable
private fun ResultRow(item: Item, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(item.name, fontWeight = FontWeight.Medium)
        // When price is null, the suffix is empty and the line ends at the barcode; otherwise the
        // suffix adds a separator followed by the formatted price.
        val price = item.price?.let { " · ${formatPrice(it)}" } ?: ""
        Text("${item.article} · ${item.barcode}$price", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
    }
}

// Whole numbers are shown without a fractional part.
private fun formatPrice(v: Double): String {
    // toLong drops the fraction, and the comparison checks whether anything was dropped. For
    // example, 120.0 gives 120 and prints "120", while 99.5 gives 99, fails the check and prints
    // "99.5". NaN converts to 0, which does not equal NaN, so it prints "NaN".
    val whole = v.toLong()
    return if (v == whole.toDouble()) whole.toString() else v.toString()
}
