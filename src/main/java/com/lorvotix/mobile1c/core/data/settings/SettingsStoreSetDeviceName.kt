/*
 * Stores the device name after trimming and cutting it to 100 characters, so "  Till 3  " is saved
 * as "Till 3".
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyDeviceName(name: String) {
    this[SettingsStore.Keys.DEVICE_NAME] = name.trim().take(100)
}
