/*
 * Holds the settings screen state as Compose-observable properties and writes each change to
 * SettingsStore from viewModelScope coroutines. On creation it loads master-data info at once and
 * starts separate coroutines that read the stored settings with first(). It also starts a scanner
 * subscription that records every scan and hands connection QR codes to importConnectionQr. Longer
 * operations each raise a busy flag, run in a coroutine and publish an ImportOutcome message for
 * the UI: server checks, diagnostics, cache imports, update checks and installs, and support
 * reports. checkingServer, remoteBusy and importing are the flags shared between related
 * operations.
 */
package com.lorvotix.mobile1c.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.MasterDataImporter
import com.lorvotix.mobile1c.core.backend.MasterDataInfo
import com.lorvotix.mobile1c.core.config.ConnectionQr
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.Warehouse
import com.lorvotix.mobile1c.core.scanner.ScanEvent
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.scanner.ScannerProfile
import com.lorvotix.mobile1c.core.update.AppUpdateManager
import com.lorvotix.mobile1c.core.update.UpdateManifest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// ViewModel: настройки сканера + импорт кэша + последний скан
// ---------------------------------------------------------------------------

class SettingsViewModel(
    private val settings: SettingsStore,
    private val scannerHub: ScannerHub,
    private val masterDataImporter: MasterDataImporter,
    private val serverHealth: suspend (url: String) -> Result<String>,
    private val diagnostics: suspend (url: String) -> List<Pair<Boolean, String>>,
    private val cacheDownloader: (suspend () -> Result<MasterDataInfo>)? = null,
    private val systemSummary: (suspend () -> String)? = null,
    private val updates: AppUpdateManager,
    val deviceCode: String,
    private val updatesUntil: () -> String? = EmptyVoidFunction,
    val warehouses: List<Warehouse> = emptyList(),
) : ViewModel() {
    /**
     * Null until the first init coroutine reads the stored value; selectDefaultWarehouse and a QR
     * with a warehouse id also set it.
     */
    var defaultWarehouseId by mutableStateOf<String?>(null)
        private set
    var deviceName by mutableStateOf("")
        private set

    // --- редактируемые поля настроек сканера ---
    var profileCode by mutableStateOf(ScannerProfile.ZEBRA.code); private set
    /**
     * Editable intent action; save() stores a blank value as null, so the next load falls back to
     * the profile's own intentAction.
     */
    var action by mutableStateOf(""); private set
    /**
     * Editable extra key; blank is stored as null by save(), the same as action.
     */
    var extra by mutableStateOf(""); private set

    /**
     * Set for every event from scannerHub, including connection QR scans that also trigger an
     * import.
     */
    var lastScan by mutableStateOf<ScanEvent?>(null); private set

    // обратная связь сканирования
    var soundEnabled by mutableStateOf(true); private set
    var vibrateEnabled by mutableStateOf(true); private set
    var errorSoundEnabled by mutableStateOf(true); private set
    var blindInventoryEnabled by mutableStateOf(false); private set
    var strictPlanControlEnabled by mutableStateOf(true); private set
    var uiLineCommentsEnabled by mutableStateOf(true); private set
    var uiPackagesEnabled by mutableStateOf(true); private set

    /**
     * Fixed preset list offered to applyPreset.
     */
    val presets: List<ScannerProfile> = ScannerProfile.PRESETS

    // --- импорт кэша 1С ---
    var masterData by mutableStateOf<MasterDataInfo?>(null); private set
    /**
     * Shared by refreshCacheFrom1C and importMasterData, so a second cache import is ignored while
     * one is running.
     */
    var importing by mutableStateOf(false); private set
    /**
     * Null means no message is shown; both imports clear it on start and dismissImportResult
     * clears it on request.
     */
    var importResult by mutableStateOf<ImportOutcome?>(null); private set

    // --- прямой режим 1С ---
    var directMode by mutableStateOf(false); private set
    var serverUrl by mutableStateOf(""); private set
    /**
     * Guards checkServer and runDiagnostics against each other; importConnectionQr also raises it
     * around its own health call.
     */
    var checkingServer by mutableStateOf(false); private set
    /**
     * Cleared whenever the URL or the mode changes, so an old result never describes a different
     * target.
     */
    var serverCheckResult by mutableStateOf<ImportOutcome?>(null); private set
    /**
     * Each pair is a Boolean status plus a text line; sendSupportReport forwards only the text
     * parts.
     */
    var diagnosticLines by mutableStateOf<List<Pair<Boolean, String>>>(emptyList()); private set

    /** Показ подтверждения «QR применён» после успешного импорта. */
    var connectionQrApplied by mutableStateOf(false); private set

    var updateManifestUrl by mutableStateOf(""); private set
    var supportReportUrl by mutableStateOf(""); private set
    /**
     * Shows "stable" only until init loads the stored channel.
     */
    var updateChannel by mutableStateOf("stable"); private set
    var licenseApiUrl by mutableStateOf(""); private set
    /**
     * One flag for checkUpdate, installUpdate and sendSupportReport, so only one of them can run
     * at a time.
     */
    var remoteBusy by mutableStateOf(false); private set
    var remoteResult by mutableStateOf<ImportOutcome?>(null); private set
    /**
     * Non-null only when the last check found a strictly higher versionCode; installUpdate does
     * nothing while it is null.
     */
    var availableUpdate by mutableStateOf<UpdateManifest?>(null); private set

    /** Сводка о системе; пустая строка, если недоступна. */
    var systemInfo by mutableStateOf(""); private set

    /**
     * Matches on the enum constant's name as a string; the flag is true only for BROADCAST_INTENT,
     * and any other name shows "—". For example, a profile whose mode is CAMERA gives ("Камера",
     * false).
     */
    val currentMode: ScanSourceLabel
        get() {
            val p = ScannerProfile.byCode(profileCode)
            return when (p.mode.name) {
                "BROADCAST_INTENT" -> ScanSourceLabel("Broadcast Intent", true)
                "CAMERA" -> ScanSourceLabel("Камера", false)
                "KEYBOARD_WEDGE" -> ScanSourceLabel("Keyboard Wedge", false)
                else -> ScanSourceLabel("—", false)
            }
        }

    /**
     * The coroutines below run independently, so until each finishes the UI shows the property
     * defaults declared above.
     */
    init {
        masterData = masterDataImporter.currentInfo()
        viewModelScope.launch {
            // The stored code is passed through byCode, and profileCode takes the code of the
            // profile that is returned.
            val p = ScannerProfile.byCode(settings.scannerProfileCode.first())
            profileCode = p.code
            // A stored action wins; if it is null the preset's intentAction is used, and if that
            // is also null the field becomes "".
            action = settings.scannerAction.first() ?: p.intentAction.orEmpty()
            extra = settings.scannerExtra.first() ?: p.barcodeExtra.orEmpty()
            soundEnabled = settings.soundEnabled.first()
            vibrateEnabled = settings.vibrateEnabled.first()
            errorSoundEnabled = settings.errorSoundEnabled.first()
            blindInventoryEnabled = settings.blindInventoryEnabled.first()
            strictPlanControlEnabled = settings.strictPlanControlEnabled.first()
            uiLineCommentsEnabled = settings.uiLineCommentsEnabled.first()
            uiPackagesEnabled = settings.uiPackagesEnabled.first()
            defaultWarehouseId = settings.defaultWarehouseId.first()
            deviceName = settings.deviceName.first()
            updateManifestUrl = settings.updateManifestUrl.first()
            // A missing stored value becomes "", as it does for licenseApiUrl below.
            supportReportUrl = settings.supportReportUrl.first().orEmpty()
            updateChannel = settings.updateChannel.first()
            licenseApiUrl = settings.licenseApiUrl.first().orEmpty()
        }
        viewModelScope.launch {
            // Any mode other than DIRECT_1C leaves direct mode off.
            directMode = settings.appMode.first() == AppMode.DIRECT_1C
            serverUrl = settings.serverUrl.first()
        }
        viewModelScope.launch {
            // Without a summary provider, systemInfo keeps its "" default.
            val fn = systemSummary ?: return@launch
            // Any failure of the provider is shown as the empty summary, not as an error.
            systemInfo = runCatching { fn() }.getOrDefault("")
        }
        // Слушаем все сканы, последний показываем в превью.
        viewModelScope.launch {
            // collect never returns on its own; it runs until viewModelScope is cancelled.
            scannerHub.events.collect { e ->
                lastScan = e
                // Scanned connection QR codes are imported straight away
                if (e.raw.startsWith("lorvotix://connect/")) {
                    // Only raw values with this exact, case-sensitive prefix are imported;
                    // ConnectionQr.decode still validates the rest.
                    importConnectionQr(e.raw)
                }
            }
        }
    }

    /**
     * The screen updates at once; each keystroke launches its own write to the store.
     */
    fun onDeviceNameChange(value: String) { deviceName = value; viewModelScope.launch { settings.setDeviceName(value) } }

    fun selectDefaultWarehouse(id: String) {
        defaultWarehouseId = id
        viewModelScope.launch { settings.setDefaultWarehouse(id) }
    }

    /**
     * The old check result is dropped because it was made under the previous mode.
     */
    fun toggleDirectMode(enabled: Boolean) {
        directMode = enabled; serverCheckResult = null
        viewModelScope.launch {
            settings.setAppMode(if (enabled) AppMode.DIRECT_1C else AppMode.EPF)
        }
    }

    /**
     * Edits stay in memory until saveServerUrl, checkServer or runDiagnostics stores them.
     */
    fun onServerUrlChange(v: String) { serverUrl = v; serverCheckResult = null }

    /**
     * Stores the trimmed URL while the on-screen text keeps any surrounding spaces.
     */
    fun saveServerUrl() { viewModelScope.launch { settings.setServerUrl(serverUrl.trim()) } }

    /** Импорт QR подключения: адрес сервера, база, склад и прочие настройки. */
    fun importConnectionQr(raw: String) {
        // On a decode failure nothing is stored; only the error message is shown.
        ConnectionQr.decode(raw).fold(
            onSuccess = { payload ->
                directMode = true
                serverUrl = payload.serverUrl
                payload.warehouseId?.let { defaultWarehouseId = it }
                serverCheckResult = ImportOutcome(
                    true,
                    "Настройки получены из QR. Проверяю связь…",
                )
                viewModelScope.launch {
                    // The settings are written before the health check, so they stay saved even
                    // when the server is unreachable, as the failure message says.
                    settings.setAppMode(AppMode.DIRECT_1C)
                    settings.setServerUrl(payload.serverUrl)
                    payload.warehouseId?.let { settings.setDefaultWarehouse(it) }
                    payload.scannerProfile?.let { code ->
                        val p = ScannerProfile.byCode(code)
                        // A profile from the QR replaces action and extra with that preset's
                        // values, discarding manual edits.
                        settings.setScannerProfile(p.code, p.intentAction, p.barcodeExtra)
                        profileCode = p.code
                        action = p.intentAction.orEmpty()
                        extra = p.barcodeExtra.orEmpty()
                    }
                    payload.updateManifestUrl?.let { updateManifestUrl = it }
                    payload.supportReportUrl?.let { supportReportUrl = it }
                    payload.updateChannel?.let { updateChannel = it }
                    // The license address is stored as soon as the QR supplies it.
                    payload.licenseApiUrl?.let { api -> licenseApiUrl = api; settings.setLicenseApiUrl(api) }
                    settings.setRemoteSupport(updateManifestUrl, supportReportUrl, updateChannel)
                    // While this is true, checkServer and runDiagnostics return early.
                    checkingServer = true
                    val health = serverHealth(payload.serverUrl)
                    checkingServer = false
                    // On success the database name is appended when the QR has one; for example,
                    // info "srv" and database "trade" give "Подключено: srv · trade".
                    serverCheckResult = health.fold(
                        onSuccess = { info ->
                            val dbHint = payload.database?.let { " · $it" }.orEmpty()
                            ImportOutcome(true, "Подключено: $info$dbHint")
                        },
                        onFailure = {
                            ImportOutcome(
                                false,
                                "QR сохранён, но сервер недоступен: ${it.message ?: "ошибка связи"}",
                            )
                        },
                    )
                    // The confirmation flag is raised only after a successful health check; the UI
                    // clears it with consumeConnectionQrApplied.
                    if (health.isSuccess) connectionQrApplied = true
                }
            },
            onFailure = {
                serverCheckResult = ImportOutcome(
                    false,
                    it.message ?: "Некорректный QR подключения",
                )
            },
        )
    }

    /**
     * Resets the one-shot confirmation so it is shown only once.
     */
    fun consumeConnectionQrApplied() { connectionQrApplied = false }

    fun onUpdateUrlChange(v: String) { updateManifestUrl = v; remoteResult = null }
    fun onSupportUrlChange(v: String) { supportReportUrl = v; remoteResult = null }
    /**
     * Unlike the three URL handlers, a channel change keeps the last remote result on screen.
     */
    fun onUpdateChannelChange(v: String) { updateChannel = v }
    fun onLicenseApiUrlChange(v: String) { licenseApiUrl = v; remoteResult = null }

    /**
     * Stores the trimmed addresses and the channel, then reports success once the writes return.
     */
    fun saveRemoteSupport() {
        viewModelScope.launch {
            settings.setRemoteSupport(updateManifestUrl.trim(), supportReportUrl.trim(), updateChannel)
            settings.setLicenseApiUrl(licenseApiUrl.trim())
            remoteResult = ImportOutcome(true, "Адреса сохранены")
        }
    }

    fun checkUpdate() {
        // Ignored while any remote operation is running.
        if (remoteBusy) return
        if (updateManifestUrl.isBlank()) {
            remoteResult = ImportOutcome(false, "Адрес сервера обновлений не настроен")
            return
        }
        remoteBusy = true; remoteResult = null
        viewModelScope.launch {
            // Stores the current addresses before the check, so a later report or check starts
            // from the same values.
            settings.setRemoteSupport(updateManifestUrl.trim(), supportReportUrl.trim(), updateChannel)
            // Taken once per check so that check() and updatesExpired() see the same date. By
            // default there is none, so updates never count as expired.
            val until = updatesUntil()
            updates.check(updateManifestUrl.trim(), updateChannel, deviceCode, until)
                .onSuccess { manifest ->
                    val newer = manifest.hasUpdate && (manifest.versionCode ?: 0) > updates.versionCode
                    // A manifest counts as newer only if hasUpdate is set and its versionCode
                    // beats the installed one; a missing code counts as 0. For example, 42 against
                    // an installed 41 is newer, while 41 against 41 is not.
                    availableUpdate = if (newer) manifest else null
                    remoteResult = when {
                        newer -> ImportOutcome(true, "Доступна версия ${manifest.version ?: manifest.versionCode}")
                        // Expiry is reported only when there is no newer version, using the same
                        // `until` value passed to check().
                        updates.updatesExpired(until) -> ImportOutcome(
                            true,
                            "Подписка на обновления истекла — приложение работает, но новые версии не приходят",
                        )
                        else -> ImportOutcome(true, "Установлена актуальная версия ${updates.versionName}")
                    }
                }
                .onFailure { remoteResult = ImportOutcome(false, "Проверка обновлений: ${it.message}") }
            // Cleared after both the success and failure branches, so the next remote action can
            // start.
            remoteBusy = false
        }
    }

    /**
     * Needs availableUpdate from a previous successful checkUpdate.
     */
    fun installUpdate() {
        val manifest = availableUpdate ?: return
        if (remoteBusy) return
        remoteBusy = true
        viewModelScope.launch {
            // Success only reaches the system installer prompt; the user must still confirm there.
            updates.downloadAndInstall(manifest)
                .onSuccess { remoteResult = ImportOutcome(true, "APK проверена. Подтвердите установку в системном окне") }
                .onFailure { remoteResult = ImportOutcome(false, "Обновление: ${it.message}") }
            remoteBusy = false
        }
    }

    fun sendSupportReport() {
        if (remoteBusy) return
        if (supportReportUrl.isBlank()) {
            remoteResult = ImportOutcome(false, "Адрес приёма диагностики не настроен")
            return
        }
        remoteBusy = true
        viewModelScope.launch {
            // Diagnostics run only when a server URL is set; their text lines go into the report.
            val diag = if (serverUrl.isBlank()) emptyList()
            else diagnostics(serverUrl.trim()).map { it.second }
            // A blank scan action is sent as null.
            val report = updates.report(
                serverUrl = serverUrl,
                scannerProfile = profileCode,
                scanAction = action.ifBlank { null },
                diagnostics = diag,
            )
            updates.sendReport(supportReportUrl.trim(), report)
                .onSuccess { remoteResult = ImportOutcome(true, "Диагностический отчёт отправлен") }
                .onFailure { remoteResult = ImportOutcome(false, "Отправка отчёта: ${it.message}") }
            remoteBusy = false
        }
    }

    /**
     * Does nothing while a check is running or the URL is blank; it stores the trimmed URL before
     * probing it.
     */
    fun checkServer() {
        if (checkingServer || serverUrl.isBlank()) return
        checkingServer = true; serverCheckResult = null
        viewModelScope.launch {
            settings.setServerUrl(serverUrl.trim())
            val result = serverHealth(serverUrl.trim())
            checkingServer = false
            serverCheckResult = result.fold(
                onSuccess = { ImportOutcome(true, "Связь есть: $it") },
                onFailure = { ImportOutcome(false, it.message ?: "Сервис недоступен") },
            )
        }
    }

    /** Запуск диагностики подключения. */
    fun runDiagnostics() {
        // Uses the same guard as checkServer, so a check and diagnostics never overlap.
        if (checkingServer || serverUrl.isBlank()) return
        checkingServer = true; diagnosticLines = emptyList()
        viewModelScope.launch {
            settings.setServerUrl(serverUrl.trim())
            // The new result list replaces the old one in a single assignment.
            diagnosticLines = diagnostics(serverUrl.trim())
            checkingServer = false
        }
    }

    // --- сохранение настроек ---
    fun setSound(v: Boolean) { soundEnabled = v; viewModelScope.launch { settings.setSound(v) } }
    /**
     * Each setter updates the screen at once and saves the value in its own coroutine.
     */
    fun setVibrate(v: Boolean) { vibrateEnabled = v; viewModelScope.launch { settings.setVibrate(v) } }
    fun setErrorSound(v: Boolean) { errorSoundEnabled = v; viewModelScope.launch { settings.setErrorSound(v) } }
    fun setBlindInventory(v: Boolean) { blindInventoryEnabled = v; viewModelScope.launch { settings.setBlindInventory(v) } }
    fun setStrictPlanControl(v: Boolean) { strictPlanControlEnabled = v; viewModelScope.launch { settings.setStrictPlanControl(v) } }
    fun setUiLineComments(v: Boolean) { uiLineCommentsEnabled = v; viewModelScope.launch { settings.setUiLineComments(v) } }
    fun setUiPackages(v: Boolean) { uiPackagesEnabled = v; viewModelScope.launch { settings.setUiPackages(v) } }

    /**
     * A preset is stored immediately, unlike manual action/extra edits, which wait for save().
     */
    fun applyPreset(profile: ScannerProfile) {
        profileCode = profile.code
        action = profile.intentAction.orEmpty()
        extra = profile.barcodeExtra.orEmpty()
        viewModelScope.launch {
            settings.setScannerProfile(profile.code, profile.intentAction, profile.barcodeExtra)
        }
    }

    /**
     * Kept in memory only; save() stores it.
     */
    fun onActionChange(v: String) { action = v }

    fun onExtraChange(v: String) { extra = v }

    /** Обновить кэш справочников с 1С (прямой режим). */
    fun refreshCacheFrom1C() {
        // Without a downloader the call does nothing; cacheRefreshAvailable lets the UI hide the
        // action.
        val download = cacheDownloader ?: return
        if (importing) return
        importing = true; importResult = null
        viewModelScope.launch {
            val result = download()
            // The busy flag is cleared before the outcome is set, so the UI may briefly show no
            // progress and no message.
            importing = false
            result
                .onSuccess { info ->
                    masterData = info
                    importResult = ImportOutcome(
                        true,
                        "Кэш обновлён: ${info.items} позиций, ${info.warehouses} складов",
                    )
                }
                .onFailure { e ->
                    importResult = ImportOutcome(false, "Не удалось обновить кэш: ${e.message ?: "ошибка связи"}")
                }
        }
    }

    /**
     * True only when a downloader was supplied and direct mode is on.
     */
    val cacheRefreshAvailable: Boolean get() = cacheDownloader != null && directMode

    /** Загрузить кэш справочников из файла. */
    fun importMasterData(bytes: ByteArray) {
        // A file import is ignored while any cache import is running.
        if (importing) return
        importing = true; importResult = null
        viewModelScope.launch {
            masterDataImporter.import(bytes)
                .onSuccess { info ->
                    masterData = info
                    importResult = ImportOutcome(
                        true,
                        "Загружено: ${info.items} позиций, ${info.warehouses} складов. " +
                            "Перезайдите, чтобы применить к текущей сессии.",
                    )
                }
                .onFailure { e ->
                    importResult = ImportOutcome(false, "Не удалось прочитать файл: ${e.message ?: "неверный формат"}")
                }
            // Cleared only after the result message is set.
            importing = false
        }
    }

    /**
     * Hides the cache import message.
     */
    fun dismissImportResult() { importResult = null }

    /**
     * Blank fields are stored as null, so on the next load the profile's defaults fill them again.
     */
    fun save() {
        viewModelScope.launch {
            settings.setScannerProfile(profileCode, action.ifBlank { null }, extra.ifBlank { null })
        }
    }
}
