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
 * Each flow re-emits on any change to the settings store and applies its own default when the key
 * is absent. Each setter is a single atomic edit.
 */
class SettingsStore(private val context: Context) {

    private object Keys {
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

    // An unknown stored name, such as one no longer in AppMode, falls back to ONLINE instead of
    // letting valueOf throw.
    val appMode: Flow<AppMode> = context.dataStore.data.map {
        it[Keys.MODE]?.let { code -> runCatching { AppMode.valueOf(code) }.getOrNull() } ?: AppMode.ONLINE
    }

    suspend fun setAppMode(mode: AppMode) {
        context.dataStore.edit { it[Keys.MODE] = mode.name }
    }

    val serverUrl: Flow<String> = context.dataStore.data.map { it[Keys.SERVER_URL] ?: "" }

    val defaultWarehouseId: Flow<String?> = context.dataStore.data.map { it[Keys.DEFAULT_WAREHOUSE] }
    val deviceName: Flow<String?> = context.dataStore.data.map { it[Keys.DEVICE_NAME] }

    val scannerProfileCode: Flow<String> = context.dataStore.data.map { it[Keys.SCANNER_PROFILE] ?: "CAMERA" }
    val scannerAction: Flow<String> = context.dataStore.data.map { it[Keys.SCANNER_ACTION] ?: "11" }
    val scannerExtra: Flow<String> = context.dataStore.data.map { it[Keys.SCANNER_EXTRA] ?: "12" }
    val soundEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.SOUND] ?: true }
    val vibrateEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.VIBRATE] ?: true }
    val errorSoundEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.ERROR_SOUND] ?: true }
    val blindInventoryEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.BLIND_INVENTORY] ?: true }
    // Defaults to false, while the other switches here default to true.
    val strictPlanControlEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.STRICT_PLAN_CONTROL] ?: false }
    val uiLineCommentsEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.UI_LINE_COMMENTS] ?: true }
    val uiPackagesEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.UI_PACKAGES] ?: true }
    // Blank or whitespace-only stored values are treated as absent here and in the next three
    // flows.
    val updateManifestUrl: Flow<String> = context.dataStore.data.map {
        it[Keys.UPDATE_MANIFEST_URL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: DEFAULT_UPDATE_MANIFEST_URL
    }
    val supportReportUrl: Flow<String?> = context.dataStore.data.map {
        it[Keys.SUPPORT_REPORT_URL]?.trim()?.takeIf { value -> value.isNotEmpty() }
    }
    val updateChannel: Flow<String> = context.dataStore.data.map {
        it[Keys.UPDATE_CHANNEL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: "STABLE"
    }
    val licenseApiUrl: Flow<String> = context.dataStore.data.map {
        it[Keys.LICENSE_API_URL]?.trim()?.takeIf { value -> value.isNotEmpty() } ?: DEFAULT_LICENSE_API_URL
    }

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { prefs ->
            val normalized = url.trim().trimEnd('/')
            if (normalized.isEmpty()) prefs.remove(Keys.SERVER_URL) else prefs[Keys.SERVER_URL] = normalized
            // Changing the server also drops any custom license URL, so licenseApiUrl falls back
            // to DEFAULT_LICENSE_API_URL until it is set again.
            prefs.remove(Keys.LICENSE_API_URL)
        }
    }

    suspend fun setLicenseApiUrl(url: String) {
        context.dataStore.edit { prefs ->
            val normalized = url.trim().trimEnd('/')
            if (normalized.isEmpty()) prefs.remove(Keys.LICENSE_API_URL) else prefs[Keys.LICENSE_API_URL] = normalized
        }
    }
    suspend fun setDefaultWarehouse(warehouseId: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DEFAULT_WAREHOUSE] = warehouseId
        }
    }
    suspend fun setDeviceName(name: String) {
        context.dataStore.edit { prefs ->
            val value = name.trim()
            if (value.isEmpty()) prefs.remove(Keys.DEVICE_NAME) else prefs[Keys.DEVICE_NAME] = value
        }
    }
    suspend fun setScannerProfile(code: String, action: String, extra: String) {
        // All three values are written in one edit, so readers never see a profile code paired
        // with another profile's action or extra.
        context.dataStore.edit { prefs ->
            prefs[Keys.SCANNER_PROFILE] = code
            prefs[Keys.SCANNER_ACTION] = action
            prefs[Keys.SCANNER_EXTRA] = extra
        }
    }
    suspend fun setScannerAction(action: String) {
        context.dataStore.edit { it[Keys.SCANNER_ACTION] = action }
    }
    suspend fun setScannerExtra(extra: String) {
        context.dataStore.edit { it[Keys.SCANNER_EXTRA] = extra }
    }
    suspend fun setSound(enabled: Boolean) {
        context.dataStore.edit { it[Keys.SOUND] = enabled }
    }
    suspend fun setVibrate(enabled: Boolean) {
        context.dataStore.edit { it[Keys.VIBRATE] = enabled }
    }
    suspend fun setErrorSound(enabled: Boolean) {
        context.dataStore.edit { it[Keys.ERROR_SOUND] = enabled }
    }
    suspend fun setBlindInventory(enabled: Boolean) {
        context.dataStore.edit { it[Keys.BLIND_INVENTORY] = enabled }
    }
    suspend fun setStrictPlanControl(enabled: Boolean) {
        context.dataStore.edit { it[Keys.STRICT_PLAN_CONTROL] = enabled }
    }
    suspend fun setUiLineComments(enabled: Boolean) {
        context.dataStore.edit { it[Keys.UI_LINE_COMMENTS] = enabled }
    }
    suspend fun setUiPackages(enabled: Boolean) {
        context.dataStore.edit { it[Keys.UI_PACKAGES] = enabled }
    }

    suspend fun setRemoteSupport(updateUrl: String, reportUrl: String?, channel: String) {
        context.dataStore.edit { prefs ->
            val normalizedUpdate = updateUrl.trim().trimEnd('/')
            val normalizedReport = reportUrl?.trim()?.trimEnd('/')
            // Blank falls back to STABLE, and the result is uppercased, e.g. " beta " is stored as
            // "BETA".
            val normalizedChannel = channel.trim().ifEmpty { "STABLE" }.uppercase()
            // A blank update URL is stored as the default URL rather than removed.
            prefs[Keys.UPDATE_MANIFEST_URL] = normalizedUpdate.ifEmpty { DEFAULT_UPDATE_MANIFEST_URL }
            // A null or blank report URL removes the key, so supportReportUrl emits null.
            if (normalizedReport.isNullOrEmpty()) prefs.remove(Keys.SUPPORT_REPORT_URL) else prefs[Keys.SUPPORT_REPORT_URL] = normalizedReport
            prefs[Keys.UPDATE_CHANNEL] = normalizedChannel
        }
    }

    companion object {
        const val DEFAULT_UPDATE_MANIFEST_URL = "https://api.vendor.example/v1/app/manifest"
        const val DEFAULT_LICENSE_API_URL = "https://api.vendor.example/v1"
    }
}
