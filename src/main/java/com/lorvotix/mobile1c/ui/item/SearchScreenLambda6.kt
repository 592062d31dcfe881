package com.lorvotix.mobile1c.ui.item

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * With no RowScope receiver, this fits a plain slot such as a label.
 */
internal val SearchScreenLambda6: @Composable () -> Unit = {
    Text(text = "Штрихкод вручную")
}
