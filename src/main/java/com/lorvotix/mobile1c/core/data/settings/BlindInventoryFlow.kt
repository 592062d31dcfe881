/*
 * Cold Boolean flow: each collect subscribes to the Preferences upstream again and maps every
 * snapshot through a new BlindInventoryCollector.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BlindInventoryFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BlindInventoryCollector(collector))
    }
}
