/*
 * Supplies fixed Russian text for a delete-row action as a composable.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteRowText: @Composable () -> Unit = {
    Text(text = "Удалить строку")
}
