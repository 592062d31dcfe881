/*
 * Shows a row label that offers to create an item for the given code.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CreateItemLabel(private val code: String) {
    @Composable
    fun RowScope.Label() {
        Text("➕ Создать товар: $code")
    }
}
