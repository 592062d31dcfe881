/*
 * Maps each Preferences snapshot to UI_LINE_COMMENTS and emits true when the key is missing,
 * giving one value per snapshot.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UiLineCommentsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.UI_LINE_COMMENTS] ?: true)
    }
}
