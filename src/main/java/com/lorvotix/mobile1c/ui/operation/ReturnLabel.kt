/*
 * Supplies a fixed Russian label for a return button.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches button content slots.
 */
internal val returnLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Вернуться")
}
