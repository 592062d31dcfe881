package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvotix.mobile1c.core.backend.ItemMovement
import com.lorvotix.mobile1c.ui.operation.formatQtyShort

/**
 * Движения товара. Пока список не загружен (null), показывается кнопка загрузки;
 * [onRetry] служит и для первой загрузки, и для повтора после ошибки.
 */
@Composable
fun MovementsSection(movements: List<ItemMovement>?, isLoading: Boolean, error: String?, onRetry: () -> Unit) {
    Column {
        Text("Движения", style = MaterialTheme.typography.titleSmall)
        when {
            isLoading -> CircularProgressIndicator()
            error != null -> {
                Text(error, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = onRetry) { Text("Повторить") }
            }
            movements == null -> OutlinedButton(onClick = onRetry) { Text("Показать движения") }
            movements.isEmpty() -> Text("Движений нет", color = MaterialTheme.colorScheme.outline)
            else -> movements.forEach { m ->
                Text("${m.date} · ${m.document} · ${formatQtyShort(m.qty)} · ${m.warehouse}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
