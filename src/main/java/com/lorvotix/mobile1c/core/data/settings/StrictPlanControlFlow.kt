/*
 * Cold Boolean flow over Preferences: each collect opens a new upstream collection and converts
 * every snapshot through a fresh StrictPlanControlCollector.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StrictPlanControlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StrictPlanControlCollector(collector))
    }
}
