/*
 * Stores the UI_PACKAGES flag in the given MutablePreferences and overwrites any earlier value.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setUiPackagesEdit(preferences: MutablePreferences, enabled: Boolean) {
        preferences[SettingsStore.Keys.UI_PACKAGES] = enabled
    }
