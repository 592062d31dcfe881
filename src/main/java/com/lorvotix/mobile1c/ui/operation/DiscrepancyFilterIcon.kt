/*
 * Draws the discrepancy-filter icon from the shared showOnlyDiscrepancies flag, so one state value
 * drives the picture, the description and the tint. When the flag is true, the icon is
 * FilterListOff, described as "Показать все" and tinted with the primary color. When it is false,
 * the icon is FilterList, described as "Только расхождения" and tinted with onSurface.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.FilterListOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Иконка фильтра расхождений (Icon(FilterList/FilterListOff, contentDescription, tint)). */
internal class DiscrepancyFilterIcon(
    private val showOnlyDiscrepancies: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (showOnlyDiscrepancies.value) Icons.Filled.FilterListOff else Icons.Filled.FilterList,
            if (showOnlyDiscrepancies.value) "Показать все" else "Только расхождения",
            tint = if (showOnlyDiscrepancies.value) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
        )
    }
}
