package com.lorvotix.mobile1c.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a top-level val, one instance is shared across every recomposition of its caller.
 */
internal val SearchScreenLambda9: @Composable RowScope.() -> Unit = {
    Text(text = "Добавить штрихкод")
}
