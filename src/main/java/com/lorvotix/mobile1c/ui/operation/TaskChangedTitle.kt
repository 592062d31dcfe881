/*
 * Supplies a composable title saying that the task has changed.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val taskChangedTitle: @Composable () -> Unit = {
    Text(text = "Задание изменилось")
}
