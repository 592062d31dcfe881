/*
 * Sets VIBRATE on the given MutablePreferences and replaces any value already stored.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setVibrateEdit(preferences: MutablePreferences, enabled: Boolean) {
        preferences[SettingsStore.Keys.VIBRATE] = enabled
    }
