/*
 * Sets the scanner profile code together with its action and extra, so all three keys change in
 * one call.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyScannerProfile(
    code: String,
    action: String?,
    extra: String?,
) {
    this[SettingsStore.Keys.SCANNER_PROFILE] = code
    // A null action or extra removes its key, so no value from an earlier profile is left behind.
    // A blank string is still stored.
    if (action != null) this[SettingsStore.Keys.SCANNER_ACTION] = action
    else remove(SettingsStore.Keys.SCANNER_ACTION)
    if (extra != null) this[SettingsStore.Keys.SCANNER_EXTRA] = extra
    else remove(SettingsStore.Keys.SCANNER_EXTRA)
}
