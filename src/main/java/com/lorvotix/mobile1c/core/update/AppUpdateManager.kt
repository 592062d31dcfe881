/*
 * Checks a remote manifest for a newer build, downloads and verifies the APK, and opens the system
 * installer; it also builds and posts support reports. check sends the installed version and
 * device code to the manifest URL and decodes an UpdateManifest, which downloadAndInstall then
 * uses. That download is accepted only if its size, SHA-256 and signing certificates all match.
 * Every request shares one OkHttpClient, runs through executeBytes on the IO dispatcher and must
 * use https. The public suspend methods return failures as Result.failure instead of throwing.
 */
package com.lorvotix.mobile1c.core.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.lorvotix.mobile1c.core.DeviceInfo
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AppUpdateManager(private val context: Context) {
    private val client = OkHttpClient()
    /**
     * Unknown manifest keys are skipped, and missing nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * longVersionCode exists from API 28; older devices widen the int versionCode.
     */
    val versionCode: Long get() = packageInfo().let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }
    val versionName: String get() = packageInfo().versionName.orEmpty()

    suspend fun check(
        manifestUrl: String,
        channel: String,
        deviceCode: String,
        updatesUntil: String? = null,
    ): Result<UpdateManifest> = runCatching {
        // Once the update period is over, report that no update is available without asking the server
        if (updatesExpired(updatesUntil)) return Result.success(UpdateManifest(success = true, hasUpdate = false))
        requireHttps(manifestUrl)
        // Parameters are appended, so any query already in manifestUrl is kept.
        val uri = Uri.parse(manifestUrl).buildUpon()
            .appendQueryParameter("appId", "mobile-warehouse-1c")
            .appendQueryParameter("versionCode", versionCode.toString())
            .appendQueryParameter("channel", channel)
            .appendQueryParameter("deviceId", deviceCode)
            .build()
        val request = Request.Builder().url(uri.toString()).get().build()
        // An HTTP 200 whose body has success=false still becomes a failed Result.
        json.decodeFromString<UpdateManifest>(execute(request)).apply {
            require(success) { "Сервер обновлений вернул ошибку" }
        }
    }

    /**
     * Null, blank or unparseable dates never expire; otherwise the date must be ISO-8601 with an
     * offset and is compared to the current clock in milliseconds.
     */
    fun updatesExpired(updatesUntil: String?): Boolean {
        if (updatesUntil.isNullOrBlank()) return false
        val value = runCatching { OffsetDateTime.parse(updatesUntil).toInstant().toEpochMilli() }.getOrNull()
        return value != null && System.currentTimeMillis() > value
    }

    suspend fun downloadAndInstall(manifest: UpdateManifest): Result<Unit> = runCatching {
        val url = requireNotNull(manifest.url) { "В манифесте нет адреса APK" }
        val expectedHash = requireNotNull(manifest.sha256) { "В манифесте нет SHA-256" }.lowercase()
        // The hash is lowercased first, so uppercase hex is accepted, but it must be exactly 64
        // hex digits.
        require(expectedHash.matches(Regex("[0-9a-f]{64}"))) { "Некорректная SHA-256" }
        requireHttps(url)
        val request = Request.Builder().url(url).get().build()
        val bytes = executeBytes(request)
        // The size is checked only when the manifest supplies sizeBytes.
        manifest.sizeBytes?.let { require(bytes.size.toLong() == it) { "Размер APK не совпадает" } }
        // %02x gives each byte, negative ones included, exactly two lowercase hex digits, which
        // matches the lowercased expected hash.
        val actualHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        require(actualHash == expectedHash) { "SHA-256 APK не совпадает" }
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        // The fixed name means each download overwrites the previous one.
        val file = File(directory, "lorvotix-update.apk").apply { writeBytes(bytes) }
        // The signature check runs after writing because getPackageArchiveInfo reads from a file
        // path.
        require(isSignedLikeInstalledApp(file)) { "APK подписан другим ключом" }
        // The authority is the package name plus ".files", and the read-URI grant lets the
        // installer open this cache file.
        val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            // NEW_TASK is required when context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    suspend fun sendReport(url: String, report: SupportReport): Result<Unit> = runCatching {
        requireHttps(url)
        val request = Request.Builder().url(url).post(json.encodeToString(report).toRequestBody("application/json".toMediaType())).build()
        execute(request)
    }

    /**
     * Only the host of serverUrl is reported, null when absent or unparseable; logTail keeps the
     * first 50 diagnostics entries.
     */
    fun report(serverUrl: String?, scannerProfile: String, scanAction: String?, diagnostics: List<String>): SupportReport = SupportReport(
        deviceCode = DeviceInfo.deviceCode(context),
        versionName = versionName,
        versionCode = versionCode,
        serverHost = serverUrl?.let { runCatching { Uri.parse(it).host }.getOrNull() },
        scannerProfile = scannerProfile,
        scannerAction = scanAction,
        logTail = diagnostics.take(50),
    )

    /**
     * Kotlin's String(ByteArray) decodes as UTF-8.
     */
    private suspend fun execute(request: Request): String = String(executeBytes(request))

    /**
     * Non-2xx responses throw with the status code, and use closes the response in every case.
     */
    private suspend fun executeBytes(request: Request): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            require(response.isSuccessful) { "HTTP ${response.code}" }
            response.body?.bytes() ?: error("Пустой ответ сервера")
        }
    }

    private fun requireHttps(url: String) {
        require(url.startsWith("https://", ignoreCase = true)) { "Требуется HTTPS" }
    }

    private fun packageInfo(): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    // The downloaded APK must carry exactly the same signing certificates as the installed app
    private fun isSignedLikeInstalledApp(apk: File): Boolean {
        val pm = context.packageManager
        // API 28+ reads signingInfo; older versions fall back to the deprecated signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
        val installed = pm.getPackageInfo(context.packageName, flags)
        // The non-empty check stops two packages whose certificates cannot be read from comparing
        // as equal.
        return certs(archive).isNotEmpty() && certs(archive) == certs(installed)
    }

    private fun certs(info: PackageInfo): Set<String> {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners.orEmpty()
            else @Suppress("DEPRECATION") info.signatures.orEmpty()
        // Comparing as sets ignores certificate order and duplicates.
        return signatures.map { it.toCharsString() }.toSet()
    }
}
