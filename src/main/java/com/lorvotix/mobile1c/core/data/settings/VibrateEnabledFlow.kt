/*
 * Adapts a preferences stream into a Boolean stream of the vibrate setting, re-mapping each
 * emitted snapshot.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class VibrateEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key yields true, so vibration stays on until false is stored.
        source.map { it[SettingsStore.Keys.VIBRATE] ?: true }.collect(collector)
    }
}
