/*
 * Stores the scanner extra string unchanged, replacing any earlier value under its key.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyScannerExtra(extra: String) {
    this[SettingsStore.Keys.SCANNER_EXTRA] = extra
}
