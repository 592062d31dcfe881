/*
 * Turns each Preferences snapshot into an AppMode by parsing the stored MODE name, then emits that
 * value to the wrapped collector.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import com.lorvotix.mobile1c.core.model.AppMode

import kotlinx.coroutines.flow.FlowCollector

internal class AppModeCollector(
    private val collector: FlowCollector<AppMode>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[SettingsStore.Keys.MODE]
        // Unknown or missing stored names fall back to EPF
        val mode = raw?.let { s -> runCatching { AppMode.valueOf(s) }.getOrNull() } ?: AppMode.EPF
        // Emits once per snapshot, so repeated identical modes pass through unchanged.
        collector.emit(mode)
    }
}
