/*
 * Maps each Preferences snapshot to the ERROR_SOUND flag and emits true when the key is absent, so
 * it defaults to enabled.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorSoundCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.ERROR_SOUND] ?: true)
    }
}
