/*
 * Cold Boolean flow: every collect starts its own upstream Preferences collection, mapped through
 * a fresh ErrorSoundCollector for that collection.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorSoundFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ErrorSoundCollector(collector))
    }
}
