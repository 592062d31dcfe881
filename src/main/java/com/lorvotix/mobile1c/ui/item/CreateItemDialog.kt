/*
 * Shows a modal dialog for creating an item from a scanned barcode. The name and article inputs
 * live in saveable state keyed by the barcode, and trimmed copies go to onCreate. The caller owns
 * busy and errorText. While busy, the fields, both buttons and dismissal are disabled and a
 * spinner shows; a non-null errorText appears below the fields.
 */
package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Диалог создания нового Товара по отсканированному штрихкоду.
 * Оператор вводит Наименование (обязательно) и Артикул; значения
 * передаются в onCreate без пробелов по краям.
 */
@Composable
fun CreateItemDialog(
    barcode: String,
    busy: Boolean,
    errorText: String?,
    onCreate: (name: String, article: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Поля сбрасываются для каждого нового штрихкода и переживают поворот экрана.
    var name by rememberSaveable(barcode) { mutableStateOf("") }
    // The article is optional and may reach onCreate as an empty string once trimmed, e.g. "   "
    // becomes "", while "  A-12 " becomes "A-12".
    var article by rememberSaveable(barcode) { mutableStateOf("") }
    // Confirm needs a trimmed, non-empty name, so a name of only spaces keeps it disabled. Dismiss
    // requests from a back press or an outside tap are ignored while busy, so the dialog cannot
    // close in the middle of a create call.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy && name.trim().isNotEmpty(),
                onClick = { onCreate(name.trim(), article.trim()) },
            ) { Text("Создать") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Товар не найден — создать нового?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Штрихкод: $barcode", style = MaterialTheme.typography.bodyMedium)
                // Edits update the state directly; trimming happens only at confirm, so the field
                // shows exactly what was typed.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Наименование") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = article,
                    onValueChange = { article = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Артикул") },
                    singleLine = true,
                )
                Text(
                    text = "Товар будет создан в 1С в группе «ТСД (Кандидаты)»",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                )
                // The dialog never clears errorText itself; it disappears only when the caller
                // passes null.
                if (errorText != null) {
                    Text(
                        errorText,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The spinner is appended under the error text and shows only while busy.
                if (busy) CircularProgressIndicator(Modifier.padding(top = 4.dp))
            }
        },
    )
}
