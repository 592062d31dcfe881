/*
 * Writes the remote-support settings in one call: the two optional URLs are each either stored or
 * removed, and the update channel is always written.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRemoteSupport(
    updateManifestUrl: String?,
    supportReportUrl: String?,
    updateChannel: String,
) {
    // A null or blank value removes the key, so "  " never ends up stored as a URL.
    updateManifestUrl?.takeIf { it.isNotBlank() }?.let {
        this[SettingsStore.Keys.UPDATE_MANIFEST_URL] = it
    } ?: remove(SettingsStore.Keys.UPDATE_MANIFEST_URL)

    supportReportUrl?.takeIf { it.isNotBlank() }?.let {
        this[SettingsStore.Keys.SUPPORT_REPORT_URL] = it
    } ?: remove(SettingsStore.Keys.SUPPORT_REPORT_URL)

    // The channel is written even when it is blank.
    this[SettingsStore.Keys.UPDATE_CHANNEL] = updateChannel
}
