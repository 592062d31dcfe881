/*
 * Shows a dialog for editing one draft line's quantity, and also its price when the line has one,
 * then hands the parsed numbers to onSave. Both fields are kept as raw text and only turned into
 * numbers through parseNumber, so half-typed input such as "1," never throws. Save is enabled only
 * while the quantity text parses. Unparsable price text reaches onSave as null.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

/** Число из поля ввода: допускает запятую как разделитель. */
internal fun parseNumber(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/**
 * Правка количества строки (± и ввод); у строки с ценой — ещё и цена. Количество 0 удаляет
 * строку (так решает репозиторий).
 */
@Composable
fun QtyDialog(
    line: DraftLineEntity,
    onSave: (qty: Double, price: Double?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on line.id, so typed text survives recomposition but starts over when the dialog opens
    // for another line.
    var qty by remember(line.id) { mutableStateOf(formatQtyShort(line.qty)) }
    // A null price starts as an empty field.
    var price by remember(line.id) { mutableStateOf(line.price?.let(::formatQtyShort).orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Количество") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The line name stays fixed; only quantity and price can be edited.
                Text(line.name)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Minus counts unparsable text as 0 and clamps at 0, so the buttons never give
                    // a negative quantity. For example "1,5" gives 0.5 before formatting, and
                    // "0.4" gives 0.
                    OutlinedButton(onClick = {
                        qty = formatQtyShort(((parseNumber(qty) ?: 0.0) - 1.0).coerceAtLeast(0.0))
                    }) { Text("−") }
                    // Free typing is not clamped, so a negative value typed here still reaches
                    // onSave.
                    OutlinedTextField(
                        value = qty,
                        onValueChange = { qty = it },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    )
                    // Plus has no upper bound and counts unparsable text as 0, so "abc" becomes 1.
                    OutlinedButton(onClick = { qty = formatQtyShort((parseNumber(qty) ?: 0.0) + 1.0) }) { Text("+") }
                }
                // The price field appears only for lines that already carry a price, so a
                // priceless line cannot gain one here and onSave gets null for it.
                if (line.price != null) {
                    OutlinedTextField(
                        value = price,
                        onValueChange = { price = it },
                        label = { Text("Цена") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = parseNumber(qty) != null,
                onClick = { parseNumber(qty)?.let { onSave(it, parseNumber(price)) } },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
