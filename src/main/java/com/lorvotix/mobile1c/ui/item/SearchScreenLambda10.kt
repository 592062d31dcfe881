package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content for returning to results; button slots require the RowScope receiver.
 */
internal val SearchScreenLambda10: @Composable RowScope.() -> Unit = {
    Text(text = "К результатам")
}
