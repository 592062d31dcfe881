/*
 * Creates the app's shared services on first use and chooses how stock operations reach 1C. The
 * constructor blocks once to copy stored settings into volatile fields, then starts coroutines
 * that keep those fields in step with the settings store. Master data comes from a downloaded
 * file, else a bundled asset, else demo data. Every read of the backend property builds a fresh
 * wrapper: an online 1C backend with an offline read fallback, or a file-exchange backend. Imports
 * and refreshes persist the new master data file before swapping it in memory.
 */
package com.lorvotix.mobile1c.core.di

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.lorvotix.mobile1c.core.DeviceInfo
import com.lorvotix.mobile1c.core.backend.CacheReadBackend
import com.lorvotix.mobile1c.core.backend.DemoMasterDataSource
import com.lorvotix.mobile1c.core.backend.Direct1CBackend
import com.lorvotix.mobile1c.core.backend.EpfFileBackend
import com.lorvotix.mobile1c.core.backend.HealthDto
import com.lorvotix.mobile1c.core.backend.HybridBackend
import com.lorvotix.mobile1c.core.backend.JsonMasterDataSource
import com.lorvotix.mobile1c.core.backend.MasterDataImporter
import com.lorvotix.mobile1c.core.backend.MasterDataInfo
import com.lorvotix.mobile1c.core.backend.MasterDataSource
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.data.db.AppDatabase
import com.lorvotix.mobile1c.core.data.repo.DraftExporter
import com.lorvotix.mobile1c.core.data.repo.DraftRepository
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.feedback.Feedback
import com.lorvotix.mobile1c.core.license.LicenseActivationClient
import com.lorvotix.mobile1c.core.license.LicenseManager
import com.lorvotix.mobile1c.core.license.LicenseRenewClient
import com.lorvotix.mobile1c.core.license.LicenseStore
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.scanner.BroadcastScannerManager
import com.lorvotix.mobile1c.core.scanner.HardwareActionHub
import com.lorvotix.mobile1c.core.scanner.KeyboardWedgeScanner
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.scanner.ScannerProfile
import com.lorvotix.mobile1c.core.security.CredentialStore
import com.lorvotix.mobile1c.core.session.SessionManager
import com.lorvotix.mobile1c.core.update.AppUpdateManager
import java.io.File
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Serves as the app's MasterDataImporter through currentInfo and import, which read and replace
 * the same masterData field that the backend selection uses.
 */
class AppContainer(context: Context) : MasterDataImporter {

    /**
     * The application context lives for the whole process, so the container does not keep a passed
     * Activity alive.
     */
    val appContext: Context = context.applicationContext

    val database: AppDatabase by lazy { AppDatabase.build(appContext) }
    val draftRepository: DraftRepository by lazy { DraftRepository(database.draftDao()) }

    val settings: SettingsStore by lazy { SettingsStore(appContext) }
    val scannerHub: ScannerHub by lazy { ScannerHub() }
    val keyboardWedge: KeyboardWedgeScanner by lazy { KeyboardWedgeScanner(scannerHub) }

    val hardwareActions: HardwareActionHub by lazy { HardwareActionHub() }

    val broadcastScanner: BroadcastScannerManager by lazy { BroadcastScannerManager(appContext, scannerHub, settings) }

    val sessionManager: SessionManager by lazy { SessionManager() }

    val credentialStore: CredentialStore by lazy { CredentialStore(appContext) }

    val feedback: Feedback by lazy { Feedback(appContext, settings) }

    val appUpdateManager: AppUpdateManager by lazy { AppUpdateManager(appContext) }

    val deviceCode: String by lazy { DeviceInfo.deviceCode(appContext) }

    /**
     * Direct1CBackend reads this through a lambda, so a name change reaches an existing backend
     * without rebuilding it.
     */
    @Volatile
    var deviceNameCached: String = ""
        private set

    val licenseStore: LicenseStore by lazy { LicenseStore(appContext) }

    val licenseManager: LicenseManager by lazy { LicenseManager(licenseStore, deviceCode) }

    val licenseRenewClient: LicenseRenewClient by lazy { LicenseRenewClient() }

    val licenseActivationClient: LicenseActivationClient by lazy { LicenseActivationClient() }

    private val outboxDir: File by lazy { File(appContext.filesDir, "outbox") }

    /**
     * With a SupervisorJob, a failure in one collector or in the license job does not cancel the
     * other coroutines.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )

    /**
     * EPF is only the initial value until the blocking read in init replaces it.
     */
    @Volatile private var appMode: AppMode = AppMode.EPF

    @Volatile
    var defaultWarehouseId: String? = null
        private set

    @Volatile private var serverUrl: String? = null

    /**
     * Has no initializer, so it gets its first value at the end of init from loadMasterData.
     */
    @Volatile private var masterData: MasterDataSource

    init {
        // Blocks the constructing thread until each flow emits once, so the cached fields already
        // hold stored values when the first caller reads them. A scanner profile is written only
        // when none is stored yet.
        runBlocking {
            appMode = settings.appMode.first()
            serverUrl = settings.serverUrl.first()
            defaultWarehouseId = settings.defaultWarehouseId.first()
            deviceNameCached = settings.deviceName.first()
            if (settings.scannerProfileCode.first() == null) {
                val profile = ScannerProfile.recommendedForDevice()
                settings.setScannerProfile(profile.code, profile.intentAction, profile.barcodeExtra)
            }
        }

        // Keep the cached settings in sync with the store
        scope.launch { settings.appMode.collect { appMode = it } }
        scope.launch { settings.serverUrl.collect { serverUrl = it } }
        scope.launch { settings.defaultWarehouseId.collect { defaultWarehouseId = it } }
        scope.launch { settings.deviceName.collect { deviceNameCached = it } }
        // Loads the stored license first, then attempts renewal only when a license API URL is
        // configured.
        scope.launch {
            licenseManager.load()
            val licUrl = settings.licenseApiUrl.first()
            if (!licUrl.isNullOrBlank()) {
                licenseManager.renew { payload -> licenseRenewClient.renew(licUrl, payload) }
            }
        }
        // loadMasterData reads masterDir during construction even though it is declared further
        // down. This works because masterDir is a getter with no backing field.
        masterData = loadMasterData()
    }

    /**
     * Sets the cache directly, so the new name is visible at once instead of after the settings
     * flow emits.
     */
    fun updateDeviceName(name: String) { deviceNameCached = name }

    private val masterDir: File get() = File(appContext.filesDir, "master")

    @Volatile private var directBackend: Direct1CBackend? = null
    @Volatile private var directUrl: String? = null

    /**
     * A file in filesDir/master takes precedence over the bundled asset. If that file exists but
     * cannot be read, the asset is not tried and demo data is used. A parse error is logged and
     * also falls back to demo data.
     */
    private fun loadMasterData(): MasterDataSource {
        val file = File(masterDir, MASTER_DATA_FILE)
        val json = if (file.exists()) {
            runCatching { file.readText() }.getOrNull()
        } else {
            runCatching {
                appContext.assets.open(MASTER_DATA_FILE).bufferedReader().use { it.readText() }
            }.getOrNull()
        } ?: return DemoMasterDataSource

        return runCatching { JsonMasterDataSource.parse(json) }
            .onFailure { Log.w(TAG, "Не удалось разобрать eam_master_data.json, откат на демо-данные", it) }
            .getOrDefault(DemoMasterDataSource)
    }

    /**
     * Builds a new wrapper on every access, but reuses the Direct1CBackend while serverUrl is
     * unchanged. For example, after the URL changes from A to B, the next access creates and
     * caches a backend for B. In EPF mode the file backend receives the current masterData and
     * organizationId.
     */
    val backend: OperationBackend
        get() {
            val url = serverUrl
            if (appMode == AppMode.DIRECT_1C && !url.isNullOrBlank()) {
                val direct = directBackend?.takeIf { directUrl == url }
                    ?: Direct1CBackend(url, deviceName = { deviceNameCached }, appVersion = appUpdateManager.versionName).also {
                        directBackend = it; directUrl = url
                    }
                return HybridBackend(direct, ::offlineFallback)
            }
            return EpfFileBackend(masterData, outboxDir, deviceCode, organizationId)
        }

    /**
     * Only master data imported from JSON and not yet expired can serve reads offline. Demo data
     * is never offered as a fallback.
     */
    private fun offlineFallback(): OperationBackend? {
        val json = masterData as? JsonMasterDataSource ?: return null
        if (json.isExpired()) return null
        return CacheReadBackend(json)
    }

    /**
     * Builds a multi-line text report. The 1C extension line appears only in direct mode and may
     * come from the cached health result.
     */
    suspend fun systemSummary(): String {
        val sb = StringBuilder()
        sb.appendLine("Приложение: Mobile1C ${appUpdateManager.versionName} (${appUpdateManager.versionCode})")
        val modeText = if (appMode == AppMode.DIRECT_1C) {
            "Онлайн 1С · ${serverUrl ?: ""}"
        } else {
            "EPF (файловый обмен)"
        }
        sb.appendLine("Режим: $modeText")

        if (appMode == AppMode.DIRECT_1C) {
            sb.appendLine(
                healthSnapshot()?.let { health ->
                    "Расширение 1С: ${health.version} · API v${health.apiVersion ?: "—"} · ${health.database ?: ""}"
                } ?: "Расширение 1С: недоступно (нет связи)",
            )
        }

        val mdSrc = masterData as? JsonMasterDataSource
        sb.appendLine(
            mdSrc?.let { "Кэш мастер-данных: ${it.items().size} позиций · от ${it.generatedAt}" }
                ?: "Кэш мастер-данных: нет (демо-данные)",
        )
        // Reloads the stored license so the reported state matches storage rather than an earlier
        // in-memory value.
        licenseManager.load()
        val lic = licenseManager.state.value
        // Takes the first ten characters of validUntil; a missing value is shown as unlimited. A
        // blank plan falls back to the license type.
        val licText = lic.payload?.let { p ->
            val until = p.validUntil?.let { " · до ${it.take(10)}" } ?: " · бессрочно"
            "Лицензия: ${p.plan.ifBlank { p.licenseType }} · ${lic.status}$until · устройство ${p.deviceSeq}/${p.deviceLimit}"
        } ?: "Лицензия: не активирована"
        sb.appendLine(licText)
        sb.append("Код устройства: $deviceCode")
        return sb.toString()
    }

    /**
     * Allowed only in direct mode with a server URL; otherwise returns a failure without any
     * network call. A fetch failure is returned unchanged. A successful download goes through
     * import, so the expiry check and file write apply here too.
     */
    suspend fun refreshMasterCache(): Result<MasterDataInfo> {
        val mode = appMode
        val url = serverUrl
        if (mode != AppMode.DIRECT_1C || url.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Кэш обновляется только в прямом режиме 1С"))
        }
        val direct = directBackend?.takeIf { directUrl == url }
            ?: Direct1CBackend(url, deviceName = { deviceNameCached }, appVersion = appUpdateManager.versionName).also {
                directBackend = it; directUrl = url
            }
        val json = direct.fetchMasterData().getOrElse { return Result.failure(it) }
        return import(json.toByteArray(Charsets.UTF_8))
    }

    /**
     * Age is measured from generatedAt. A blank or unparsable timestamp gives a null age, which
     * forces a refresh. For example, a cache generated 30 hours ago has an age of 108,000,000 ms,
     * which exceeds 86,400,000, so a refresh runs. Demo data always triggers an attempt.
     * runCatching discards any thrown error, and a failed Result is ignored.
     */
    suspend fun refreshMasterCacheIfStale() {
        val src = masterData as? JsonMasterDataSource
        val age = src?.generatedAt?.takeIf { it.isNotBlank() }?.let {
            runCatching { System.currentTimeMillis() - OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
        }
        // A cache younger than CACHE_STALE_MS is kept as is
        if (src != null && age != null && age < CACHE_STALE_MS) return
        runCatching { refreshMasterCache() }
    }

    /**
     * Uses a throwaway backend built from the trimmed URL and does not touch the cached direct
     * backend.
     */
    suspend fun checkServer(url: String): Result<String> =
        Direct1CBackend(url.trim()).health()

    /**
     * Keeps the first successful result for each URL until the URL changes. Failures are not
     * cached, so the next call tries again.
     */
    suspend fun healthSnapshot(): HealthDto? {
        val url = serverUrl
        if (appMode != AppMode.DIRECT_1C || url.isNullOrBlank()) return null
        cachedHealth?.let { if (cachedHealthUrl == url) return it }
        val health = Direct1CBackend(url).healthInfo().getOrNull()
        if (health != null) { cachedHealth = health; cachedHealthUrl = url }
        return health
    }

    @Volatile private var cachedHealth: HealthDto? = null
    @Volatile private var cachedHealthUrl: String? = null

    /**
     * Returns ordered (ok, message) checks: network, 1C health, user, warehouse, then HTTPS. The
     * device counts as online if its active network has internet capability or uses Ethernet.
     */
    suspend fun diagnose(url: String): List<Pair<Boolean, String>> {
        val steps = mutableListOf<Pair<Boolean, String>>()

        val cm = appContext.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        val online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        steps += online to if (online) "Сеть устройства доступна" else "Нет активной сети"

        val direct = Direct1CBackend(url.trim())
        val health = direct.healthInfo()
        health.fold(
            onSuccess = { steps += true to "1С доступна · расширение ${it.version} · API ${it.apiVersion ?: "—"}" },
            onFailure = { steps += false to "1С недоступна: ${it.message}" },
        )

        val creds = credentialStore.load()
        val https = url.startsWith("https://", ignoreCase = true)
        // Without saved credentials, auth is skipped and the user and warehouse rows are reported
        // as failed. The HTTPS row is still appended, so the row order matches the full path.
        if (creds == null) {
            steps += false to "Пользователь не сохранён — выполните вход"
            steps += false to "Склад нельзя проверить без входа"
            steps += https to (if (https) "HTTPS включён" else "ВНИМАНИЕ: используется небезопасный HTTP")
            return steps
        }
        val auth = direct.auth(creds.login, creds.password, deviceCode)
        auth.fold(
            onSuccess = { session ->
                steps += true to "Пользователь: ${session.user.name}"
                val ws = session.warehouses.firstOrNull { it.id == defaultWarehouseId }
                steps += (ws != null) to
                    (ws?.let { "Рабочий склад: ${it.name}" }
                        ?: "Рабочий склад не выбран или недоступен пользователю")
            },
            onFailure = { steps += false to "Авторизация 1С: ${it.message}"; steps += false to "Склад не проверен" },
        )
        // The HTTPS check only tests the scheme prefix, ignoring case.
        steps += https to (if (https) "HTTPS включён" else "ВНИМАНИЕ: используется небезопасный HTTP")
        return steps
    }

    override fun currentInfo(): MasterDataInfo = infoOf(masterData)

    /**
     * Any thrown error becomes a failed Result. An expired or unparsable export is rejected before
     * writing, so neither the file on disk nor the in-memory cache is replaced. The file is
     * written before masterData is swapped.
     */
    override fun import(bytes: ByteArray): Result<MasterDataInfo> = runCatching {
        val json = bytes.toString(Charsets.UTF_8)
        val next = JsonMasterDataSource.parse(json)
        require(!next.isExpired()) {
            "Выгрузка устарела (действительна до ${next.expiresAt}). Сформируйте свежий файл в 1С."
        }
        masterDir.mkdirs()
        File(masterDir, MASTER_DATA_FILE).writeText(json)
        masterData = next
        infoOf(next)
    }

    /**
     * For demo data, fromFile is false and the organization shows as "—", but the counts still
     * reflect the demo lists.
     */
    private fun infoOf(src: MasterDataSource): MasterDataInfo {
        val json = src as? JsonMasterDataSource
        return MasterDataInfo(
            fromFile = json != null,
            organizationId = json?.organizationId?.takeIf { it.isNotBlank() } ?: "—",
            generatedAt = json?.generatedAt.orEmpty(),
            warehouses = src.warehouses().size,
            items = src.items().size,
            users = src.users().size,
        )
    }

    /**
     * Recomputed on each read, so it follows imports. Demo data or a blank ID gives "ORG-DEMO".
     */
    private val organizationId: String
        get() = (masterData as? JsonMasterDataSource)?.organizationId?.takeIf { it.isNotBlank() } ?: "ORG-DEMO"

    /**
     * Returns a new exporter on each read, carrying the organizationId that is current at that
     * moment.
     */
    val draftExporter: DraftExporter
        get() = DraftExporter(draftRepository, appContext, deviceCode, organizationId)

    private companion object {
        const val TAG = "AppContainer"
        const val MASTER_DATA_FILE = "eam_master_data.json"
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        const val CACHE_STALE_MS = 24L * 60 * 60 * 1000
    }
}
