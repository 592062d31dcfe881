/*
 * Stores the license API URL exactly as given, with no trimming or checks.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLicenseApiUrl(url: String) {
    this[SettingsStore.Keys.LICENSE_API_URL] = url
}
