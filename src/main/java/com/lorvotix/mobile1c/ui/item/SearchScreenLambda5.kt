package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches Material3 button content slots, which a plain lambda doesn't.
 */
internal val SearchScreenLambda5: @Composable RowScope.() -> Unit = {
    Text(text = "Сканировать камерой")
}
