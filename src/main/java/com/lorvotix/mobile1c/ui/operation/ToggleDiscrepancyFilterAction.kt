/*
 * Each click negates the shared flag, which DiscrepancyFilterIcon and the toggle-visibility check
 * in DiscrepancyActions both read.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

/**
 * Переключает фильтр «только расхождения» в топбаре.
 */
internal class ToggleDiscrepancyFilterAction(
    private val showOnlyDiscrepancies: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { showOnlyDiscrepancies.value = !showOnlyDiscrepancies.value }
}
