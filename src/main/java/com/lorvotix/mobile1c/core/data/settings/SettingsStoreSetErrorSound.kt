/*
 * Records whether the error sound is enabled, overwriting any earlier flag under its key.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyErrorSound(enabled: Boolean) {
    this[SettingsStore.Keys.ERROR_SOUND] = enabled
}
