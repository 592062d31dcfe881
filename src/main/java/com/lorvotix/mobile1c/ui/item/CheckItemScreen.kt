/*
 * Builds the item-check screen entirely from CheckItemViewModel state and sends every user action
 * back to that view model; only the camera and back navigation go through the caller's callbacks.
 * The body shows exactly one of three states, chosen by priority: a found item with its movement
 * history, a not-found message with an optional create button, or a scan prompt. The create-item
 * dialog is layered on top whenever the view model sets showCreateDialog.
 */
package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorvotix.mobile1c.core.scanner.KeyboardWedgeScanner

/**
 * Экран сканирования и проверки товара.
 *
 * Включает сканер-клавиатуру (HID-сканер) при входе на экран
 * и отключает при выходе.
 *
 * Снизу зафиксирована строка ручного ввода артикула.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckItemScreen(
    viewModel: CheckItemViewModel,
    keyboardWedge: KeyboardWedgeScanner,
    onOpenCamera: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, so the effect runs once when the screen enters composition and is not
    // restarted on recomposition; onDispose runs when the screen leaves composition, so the
    // scanner is not left enabled behind it.
    DisposableEffect(Unit) {
        keyboardWedge.enabled = true
        onDispose { keyboardWedge.enabled = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Проверка товара") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = onOpenCamera) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = "Открыть камеру")
                    }
                },
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is controlled: it always shows viewModel.manualInput, so typed
                // characters appear only once onManualInputChange updates that state.
                OutlinedTextField(
                    value = viewModel.manualInput,
                    onValueChange = viewModel::onManualInputChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("Артикул / ШК") },
                    singleLine = true,
                )
                // No text is passed on submit; submitManual has to read the input from the view
                // model's own state.
                Button(onClick = viewModel::submitManual) { Text("OK") }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order sets priority: if item and notFound are both non-null, the item card is
            // shown and the not-found message is hidden.
            when {
                viewModel.item != null -> {
                    ItemCard(
                        item = viewModel.item!!,
                        warehouseId = viewModel.warehouseId,
                        warehouses = viewModel.warehouses,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Loading and error flags come straight from the view model, and retry calls
                    // loadMovements again without any arguments.
                    MovementsSection(
                        movements = viewModel.movements,
                        isLoading = viewModel.movementsLoading,
                        error = viewModel.movementsError,
                        onRetry = viewModel::loadMovements,
                    )
                }
                viewModel.notFound != null -> {
                    Spacer(Modifier.height(48.dp))
                    Text(
                        "Не найдено: ${viewModel.notFound}",
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    // The add button appears only when the view model allows item creation;
                    // otherwise the not-found text is the only thing shown.
                    if (viewModel.canCreateItems) {
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = viewModel::startCreateItem) { Text("Добавить товар") }
                    }
                }
                else -> {
                    Spacer(Modifier.height(48.dp))
                    Text(
                        "Отсканируйте штрихкод товара для проверки",
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // The dialog sits after the Column in the content lambda, so it can appear over any of the
        // three states. If notFound is null, the dialog receives an empty barcode.
        if (viewModel.showCreateDialog) {
            CreateItemDialog(
                barcode = viewModel.notFound.orEmpty(),
                busy = viewModel.creating,
                errorText = viewModel.createError,
                onCreate = viewModel::createItem,
                onDismiss = viewModel::dismissCreateItem,
            )
        }
    }
}
