package com.lorvotix.mobile1c.ui.item

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The text names name, article number and barcode as query forms.
 */
internal val SearchScreenLambda2: @Composable () -> Unit = {
    Text(text = "Наименование, артикул или штрихкод")
}
