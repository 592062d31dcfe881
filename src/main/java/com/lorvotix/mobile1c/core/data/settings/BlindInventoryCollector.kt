/*
 * Maps each Preferences snapshot to the BLIND_INVENTORY flag and emits false when the key has
 * never been written.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class BlindInventoryCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.BLIND_INVENTORY] ?: false)
    }
}
