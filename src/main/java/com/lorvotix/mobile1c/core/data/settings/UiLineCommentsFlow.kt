/*
 * Cold Boolean flow: each collect re-collects the Preferences upstream and turns every snapshot
 * into the UI_LINE_COMMENTS value through UiLineCommentsCollector.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UiLineCommentsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(UiLineCommentsCollector(collector))
    }
}
