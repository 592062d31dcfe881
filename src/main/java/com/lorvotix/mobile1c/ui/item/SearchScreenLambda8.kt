package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cancel label whose RowScope receiver matches a Material3 button's content parameter.
 */
internal val SearchScreenLambda8: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
}
