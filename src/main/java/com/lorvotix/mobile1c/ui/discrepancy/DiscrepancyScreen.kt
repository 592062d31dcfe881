/*
 * Shows the open discrepancies held by a view model and lets the user record a decision on one of
 * them in a modal dialog. The screen reads vm.items, vm.loading and vm.message. Tapping a row
 * stores it in local selected state, and that state makes the dialog appear. The dialog collects a
 * decision code, a comment and, for a substitution only, a replacement, then hands them to
 * vm.resolve. Each view-model message is shown once as a snackbar and then cleared.
 */
package com.lorvotix.mobile1c.ui.discrepancy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvotix.mobile1c.core.backend.Discrepancy

// Список открытых расхождений; по нажатию на элемент открывается диалог согласования.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscrepancyScreen(vm: DiscrepancyViewModel, onBack: () -> Unit) {
    // The dialog is shown only while this holds a row. Null means no dialog, and both closing
    // paths reset it to null.
    var selected by remember { mutableStateOf<Discrepancy?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts whenever vm.message changes. showSnackbar suspends until the snackbar
    // goes away, so clearMessage runs only after that, and the reset to null lets the same text be
    // shown again later.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearMessage()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("⚠️ Расхождения") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { pad ->
        if (vm.items.isEmpty() && !vm.loading) {
            // The placeholder appears only when the list is empty and not loading, so it does not
            // show while data is still being fetched.
            Text("Открытых расхождений нет", modifier = Modifier.padding(pad).padding(24.dp))
        } else {
            LazyColumn(modifier = Modifier.padding(pad)) {
                // Each key joins type, number and article, for example "X:12:A1". Compose needs
                // these keys to be unique within the list.
                items(vm.items, key = { "${it.type}:${it.number}:${it.article}" }) { d ->
                    ListItem(
                        modifier = Modifier.fillMaxWidth().clickable { selected = d },
                        headlineContent = { Text("${d.type} №${d.number}") },
                        supportingContent = {
                            Text("${d.resultType} · прихт. ${d.expectedQty} · прихов. ${d.receivedQty}")
                        },
                        trailingContent = { Icon(Icons.Default.ChevronRight, null) },
                    )
                }
            }
        }
        // The bar is drawn after the list, so it overlaps it at the top. It shows during any load,
        // including while rows are already on screen.
        if (vm.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(pad))
    }
    // The dialog is closed right after vm.resolve is called, without waiting for the result. Any
    // outcome the view model reports arrives later through vm.message.
    selected?.let { d ->
        ResolutionDialog(
            item = d,
            onDismiss = { selected = null },
            onResolve = { decision, reason, replacement ->
                vm.resolve(d, decision, reason, replacement)
                selected = null
            },
        )
    }
}

@Composable
private fun ResolutionDialog(
    item: Discrepancy,
    onDismiss: () -> Unit,
    onResolve: (decision: String, reason: String, replacement: String?) -> Unit,
) {
    // These values are remembered inside the dialog, so each new selection starts again from the
    // shortage decision with empty fields.
    var decision by remember { mutableStateOf("APPROVE_SHORTAGE") }
    var reason by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    // Обоснование не короче 3 символов; для замены обязательна номенклатура.
    val canConfirm = reason.trim().length >= 3 &&
        (decision != "APPROVE_SUBSTITUTION" || replacement.isNotBlank())
    // Confirm stays disabled until the trimmed comment has at least three characters. For example,
    // "  ok " trims to "ok", whose length is 2, so it is rejected. A substitution also needs a
    // non-blank replacement.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Решение ответственного") },
        text = {
            Column {
                Text("${item.type} №${item.number}")
                Spacer(Modifier.height(8.dp))
                // The first value of each pair is the decision code passed to onResolve. The label
                // is only displayed.
                listOf(
                    "APPROVE_SHORTAGE" to "Согласовать недостачу",
                    "APPROVE_SUBSTITUTION" to "Согласовать замену/пересорт",
                    "REOPEN" to "Вернуть на дозакрытие",
                    "REJECT" to "Отклонить",
                ).forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { decision = value }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The radio button and the whole row both set the same decision, so
                        // tapping the label text also selects it.
                        RadioButton(selected = decision == value, onClick = { decision = value })
                        Text(label, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // Text typed here stays in state after switching to another decision. The confirm
                // handler then sends null in its place, because takeIf keeps it only for
                // substitution.
                if (decision == "APPROVE_SUBSTITUTION") {
                    OutlinedTextField(
                        value = replacement, onValueChange = { replacement = it },
                        label = { Text("ID/артикул товара-замены") },
                    )
                }
                // The comment is passed on untrimmed. Trimming is used only for the length check.
                OutlinedTextField(
                    value = reason, onValueChange = { reason = it },
                    label = { Text("Комментарий решения") }, minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = canConfirm,
                onClick = { onResolve(decision, reason, replacement.takeIf { decision == "APPROVE_SUBSTITUTION" }) },
            ) { Text("Записать в 1С") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
