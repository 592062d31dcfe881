/*
 * Supplies fixed Russian hint text that suits a text field's placeholder slot.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reasonPlaceholder: @Composable () -> Unit = {
    Text(text = "Причина: недостача, повреждение…")
}
