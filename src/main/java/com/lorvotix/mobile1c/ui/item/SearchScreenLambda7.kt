package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this be passed directly as button content.
 */
internal val SearchScreenLambda7: @Composable RowScope.() -> Unit = {
    Text(text = "Применить введённый код")
}
