/*
 * Keeps the app's settings in one Preferences DataStore named "settings" and exposes each setting
 * as a Flow read from it, plus a suspend setter that writes it in one edit transaction. Reads
 * apply defaults when a key is missing (sound and packages on, channel "STABLE", the two default
 * URLs), so callers never see an unset value for those. Setters normalize input first, trimming
 * spaces and trailing slashes, and remove the key when the result is blank, so the read-side
 * default takes over. No call order is required, because every flow and setter goes through the
 * same DataStore.
 */
package com.lorvotix.mobile1c.core.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lorvotix.mobile1c.core.model.AppMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore-обёртка для настроек: режим, сервер, склад, устройство, сканер.
 */
internal val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Every flow maps the whole preferences stream without distinctUntilChanged, so an edit to any key
 * makes every active collector emit again, even when its own value did not change.
 */
class SettingsStore(private val context: Context) {

    // The strings are the stored key names, so renaming one leaves values saved under the old name
    // unread.
    internal object Keys {
        val MODE = stringPreferencesKey("app_mode")
        val SERVER_URL = stringPreferencesKey("server_url")
        val DEFAULT_WAREHOUSE = stringPreferencesKey("default_warehouse_id")
        val DEVICE_NAME = stringPreferencesKey("device_name")
        val SCANNER_PROFILE = stringPreferencesKey("scanner_profile")
        val SCANNER_ACTION = stringPreferencesKey("scanner_action")
        val SCANNER_EXTRA = stringPreferencesKey("scanner_extra")
        val SOUND = booleanPreferencesKey("scan_sound")
        val VIBRATE = booleanPreferencesKey("scan_vibrate")
        val ERROR_SOUND = booleanPreferencesKey("scan_error_sound")
        val BLIND_INVENTORY = booleanPreferencesKey("blind_inventory")
        val STRICT_PLAN_CONTROL = booleanPreferencesKey("strict_plan_control")
        val UI_LINE_COMMENTS = booleanPreferencesKey("ui_line_comments")
        val UI_PACKAGES = booleanPreferencesKey("ui_packages")
        val UPDATE_MANIFEST_URL = stringPreferencesKey("update_manifest_url")
        val SUPPORT_REPORT_URL = stringPreferencesKey("support_report_url")
        val UPDATE_CHANNEL = stringPreferencesKey("update_channel")
        val LICENSE_API_URL = stringPreferencesKey("license_api_url")
    }

    // An unknown stored name, such as one no longer in AppMode, falls back to EPF instead of
    // letting valueOf throw.
    val appMode: Flow<AppMode> = AppModeFlow(context.dataStore.data, this)

    // The enum name is stored, so renaming an AppMode constant makes appMode fall back for users
    // who saved the old name.
    suspend fun setAppMode(mode: AppMode) {
        context.dataStore.edit { it[Keys.MODE] = mode.name }
    }

    // A missing URL reads as an empty string rather than null, so callers must test for blank.
    val serverUrl: Flow<String> = context.dataStore.data.map { it[Keys.SERVER_URL] ?: "" }

    // Null until a warehouse is set; the setter stores the id as given, so an empty string is kept
    // as empty, not removed.
    val defaultWarehouseId: Flow<String?> = context.dataStore.data.map { it[Keys.DEFAULT_WAREHOUSE] }
    val deviceName: Flow<String> = context.dataStore.data.map { it[Keys.DEVICE_NAME] ?: "" }

    // No stored profile reads as null, so AppContainer stores the recommended one; a missing
    // action or extra reads as null and falls back to the profile's own.
    val scannerProfileCode: Flow<String?> = context.dataStore.data.map { it[Keys.SCANNER_PROFILE] }
    val scannerAction: Flow<String?> = context.dataStore.data.map { it[Keys.SCANNER_ACTION] }
    val scannerExtra: Flow<String?> = context.dataStore.data.map { it[Keys.SCANNER_EXTRA] }
    // An unset key reads as true, so sound is on until it is turned off.
    val soundEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.SOUND] ?: true }
    val vibrateEnabled: Flow<Boolean> = VibrateEnabledFlow(context.dataStore.data)
    val errorSoundEnabled: Flow<Boolean> = ErrorSoundFlow(context.dataStore.data)
    val blindInventoryEnabled: Flow<Boolean> = BlindInventoryFlow(context.dataStore.data)
    val strictPlanControlEnabled: Flow<Boolean> = StrictPlanControlFlow(context.dataStore.data)
    val uiLineCommentsEnabled: Flow<Boolean> = UiLineCommentsFlow(context.dataStore.data)
    // Packages are shown by default: an unset key reads as true.
    val uiPackagesEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.UI_PACKAGES] ?: true }
    // A missing, empty or all-space value gives DEFAULT_UPDATE_MANIFEST_URL; for example "  "
    // trims to "" and falls back.
    val updateManifestUrl: Flow<String> = context.dataStore.data.map {
        it[Keys.UPDATE_MANIFEST_URL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: DEFAULT_UPDATE_MANIFEST_URL
    }
    // Unlike the update URL there is no default: a missing or blank value emits null.
    val supportReportUrl: Flow<String?> = context.dataStore.data.map {
        it[Keys.SUPPORT_REPORT_URL]?.trim()?.takeIf { value -> value.isNotEmpty() }
    }
    // Read as stored apart from trimming; upper-casing happens only in setRemoteSupport.
    val updateChannel: Flow<String> = context.dataStore.data.map {
        it[Keys.UPDATE_CHANNEL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: "STABLE"
    }
    val licenseApiUrl: Flow<String> = context.dataStore.data.map {
        it[Keys.LICENSE_API_URL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: DEFAULT_LICENSE_API_URL
    }

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { prefs ->
            val normalized = url.trim().trimEnd('/')
            if (normalized.isEmpty()) prefs.remove(Keys.SERVER_URL) else prefs.applyServerUrl(normalized)
        }
    }

    // A blank or slash-only URL removes the key, and licenseApiUrl then emits
    // DEFAULT_LICENSE_API_URL.
    suspend fun setLicenseApiUrl(url: String) {
        context.dataStore.edit { prefs ->
            val normalized = url.trim().trimEnd('/')
            if (normalized.isEmpty()) prefs.remove(Keys.LICENSE_API_URL) else prefs.applyLicenseApiUrl(normalized)
        }
    }
    // No trimming or blank check, unlike the other string setters.
    suspend fun setDefaultWarehouse(warehouseId: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DEFAULT_WAREHOUSE] = warehouseId
        }
    }
    // A blank name removes the key, so deviceName emits "".
    suspend fun setDeviceName(name: String) {
        context.dataStore.edit { prefs ->
            val value = name.trim()
            if (value.isEmpty()) prefs.remove(Keys.DEVICE_NAME) else prefs.applyDeviceName(value)
        }
    }
    // The three values go into one edit, so a collector never sees a new profile code alongside
    // the previous action or extra.
    suspend fun setScannerProfile(code: String, action: String?, extra: String?) {
        context.dataStore.edit { prefs -> prefs.applyScannerProfile(code, action, extra) }
    }
    suspend fun setScannerAction(action: String) {
        context.dataStore.edit { it.applyScannerAction(action) }
    }
    suspend fun setScannerExtra(extra: String) {
        context.dataStore.edit { it.applyScannerExtra(extra) }
    }
    suspend fun setSound(enabled: Boolean) {
        context.dataStore.edit { it.applySound(enabled) }
    }
    suspend fun setVibrate(enabled: Boolean) {
        context.dataStore.edit { setVibrateEdit(it, enabled) }
    }
    suspend fun setErrorSound(enabled: Boolean) {
        context.dataStore.edit { it.applyErrorSound(enabled) }
    }
    suspend fun setBlindInventory(enabled: Boolean) {
        context.dataStore.edit { it[Keys.BLIND_INVENTORY] = enabled }
    }
    suspend fun setStrictPlanControl(enabled: Boolean) {
        context.dataStore.edit { it.applyStrictPlanControl(enabled) }
    }
    suspend fun setUiLineComments(enabled: Boolean) {
        context.dataStore.edit { it.applyUiLineComments(enabled) }
    }
    suspend fun setUiPackages(enabled: Boolean) {
        context.dataStore.edit { setUiPackagesEdit(it, enabled) }
    }

    // The three values are written in one edit transaction, so the update URL, report URL and
    // channel change together.
    suspend fun setRemoteSupport(updateUrl: String, reportUrl: String?, channel: String) {
        context.dataStore.edit { prefs ->
            val normalizedUpdate = updateUrl.trim().trimEnd('/')
            val normalizedReport = reportUrl?.trim()?.trimEnd('/')
            // Trimming comes before the empty check, so " beta " becomes "BETA" and "   " becomes
            // "STABLE".
            val normalizedChannel = channel.trim().ifEmpty { "STABLE" }.uppercase()
            // A blank update URL is stored as the default URL rather than removed. A null or blank
            // report URL removes the key, so supportReportUrl emits null.
            prefs.applyRemoteSupport(normalizedUpdate.ifEmpty { DEFAULT_UPDATE_MANIFEST_URL }, normalizedReport, normalizedChannel)
        }
    }

    companion object {
        /**
         * Used as the fallback both when the stored value is read and when setRemoteSupport is
         * given a blank update URL.
         */
        const val DEFAULT_UPDATE_MANIFEST_URL = "https://api.vendor.example/v1/app/manifest"
        const val DEFAULT_LICENSE_API_URL = "https://api.vendor.example/v1"
    }
}
