/*
 * Holds a fixed Russian button label as a composable content lambda.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets it fill a Button content slot.
 */
internal val confirmAndSendLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Подтвердить и отправить")
}
