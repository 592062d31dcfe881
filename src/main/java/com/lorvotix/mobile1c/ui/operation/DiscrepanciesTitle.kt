/*
 * Supplies a fixed Russian title composable that announces discrepancies.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discrepanciesTitle: @Composable () -> Unit = {
    Text(text = "Есть расхождения")
}
