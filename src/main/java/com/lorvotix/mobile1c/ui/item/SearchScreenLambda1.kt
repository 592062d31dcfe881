package com.lorvotix.mobile1c.ui.item

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Created once at file level, so recomposition reuses this lambda instance.
 */
internal val SearchScreenLambda1: @Composable () -> Unit = {
    Text(text = "🔎 Поиск товара")
}
