package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import com.lorvotix.mobile1c.core.model.AppMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppModeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AppMode> {
    /**
     * Cold: every collect starts a new upstream collection through a fresh AppModeCollector.
     */
    override suspend fun collect(collector: FlowCollector<AppMode>) {
        upstream.collect(AppModeCollector(collector, store))
    }
}
