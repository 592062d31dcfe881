/*
 * Maps each Preferences snapshot to STRICT_PLAN_CONTROL and emits true when the key is unset, so
 * strict control defaults to on.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class StrictPlanControlCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.STRICT_PLAN_CONTROL] ?: true)
    }
}
