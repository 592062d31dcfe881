/*
 * Robolectric Compose tests that drive MainActivity's settings screen and check what lands in the
 * app's settings DataStore, in a local 1C server (OneCStubServer), in the document-picker result
 * and in an update server (UpdateStubServer). The helpers find a node by text or test tag, scroll
 * to it and act on it, and waitText polls the semantics tree for up to 15 seconds. The DataStore
 * outlives each test in the process, so @After clears it, and tests that assert defaults also
 * clear it at their start. The app and its container are reached through ApplicationProvider.
 */
package com.lorvotix.mobile1c.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.core.data.settings.dataStore
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.stubs.onec.OneCStubServer
import com.lorvotix.mobile1c.stubs.update.UpdateStubServer
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Master data with two warehouses and three items, so a load of it is reported as 3 items and 2
 * warehouses; it serves as the 1C server's data and as the picked file.
 */
private const val MASTER = """{"metadata":{"version":"1","generatedAt":"2025-01-01T00:00:00Z","expiresAt":"2099-01-01T00:00:00Z","organizationId":"ORG-T"},
"data":{"warehouses":[{"id":"W1","name":"Главный"},{"id":"W2","name":"Северный"}],
"nomenclature":[{"id":"I1","name":"Болт","barcode":"4600000000011","unitId":"u","unit":"шт"},
{"id":"I2","name":"Гайка","barcode":"4600000000028","unitId":"u","unit":"шт"},
{"id":"I3","name":"Шайба","barcode":"4600000000035","unitId":"u","unit":"шт"}]}}"""

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SettingsScreenTest {
    /**
     * Launches MainActivity before each test; compose.activity is also what Robolectric's shadow
     * inspects for started activities.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * A getter, so each use reads whatever app.container holds at that moment rather than a value
     * captured when the test object was built.
     */
    private val settings get() = app.container.settings

    // The settings DataStore is one per process: leave it empty for the tests that follow.
    @After fun clearSettings() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    /**
     * onAllNodesWithText is used because fetchSemanticsNodes accepts zero or many matches, so the
     * wait is satisfied by the first match; waitUntil throws if 15_000 ms pass without one.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clearing first makes the field hold exactly the value, rather than the value appended to
     * whatever the screen had filled in.
     */
    private fun type(tag: String, value: String) =
        compose.onNodeWithTag(tag).performScrollTo().apply { performTextClearance(); performTextInput(value) }

    /**
     * Reaches settings from the login screen without logging in; "Сканер" appearing marks the
     * settings screen as shown.
     */
    private fun openSettingsFromLogin() { compose.onNodeWithText("Настройки").performClick(); waitText("Сканер") }

    private fun qr(json: String) = "lorvotix://connect/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    @Test
    fun eachSettingChangedOnScreenIsReadBackByANewStore() {
        // Cleared here as well, because the defaults asserted below hold only for an empty store.
        clearSettings()
        compose.onNodeWithText("Логин").performTextInput("sklad")
        compose.onNodeWithText("Пароль").performTextInput("1234")
        compose.onNodeWithText("Войти").performClick()
        waitText("⚙️")
        compose.onNodeWithText("⚙️").performClick()
        waitText("Сканер")
        // Each pair is a switch's test tag and the flow it should change; the flows are taken from
        // the current container once, here.
        val toggles = listOf(
            "Звук сканирования" to settings.soundEnabled, "Вибрация" to settings.vibrateEnabled,
            "Звук ошибки" to settings.errorSoundEnabled, "Слепая инвентаризация" to settings.blindInventoryEnabled,
            "Строгий контроль плана" to settings.strictPlanControlEnabled,
            "Комментарии к строкам" to settings.uiLineCommentsEnabled, "Упаковки" to settings.uiPackagesEnabled,
        )
        val before = runBlocking { toggles.map { it.second.first() } }
        // Fresh store: blind inventory off, strict plan control on (the helper flows' defaults).
        assertEquals(listOf(true, true, true, false, true, true, true), before)
        // One click on each switch inverts it, which is why every value read back is expected to
        // be the negation of its "before" value.
        toggles.forEach { compose.onNodeWithTag(it.first).performScrollTo().performClick() }
        // Choosing this warehouse entry is expected to store the id "WH-002".
        click("Склад запчастей")
        type("deviceName", "ТСД-7")
        // Choosing Urovo stores the profile code and its action; the extra typed next is what gets
        // saved with them.
        click("Urovo")
        type("scanExtra", "my_extra")
        click("Сохранить сканер")
        compose.onNodeWithTag("Прямой режим 1С (иначе EPF)").performScrollTo().performClick()
        // Typed with a trailing slash; the saved value has it removed.
        type("serverUrl", "http://127.0.0.1:1/hs/")
        click("Сохранить")
        type("updateUrl", "https://127.0.0.1:2/manifest")
        type("supportUrl", "https://127.0.0.1:2/reports")
        // Typed in lower case; the store holds it as "BETA".
        type("updateChannel", "beta")
        type("licenseApiUrl", "https://127.0.0.1:3/api")
        click("Сохранить адреса")
        // Waiting for the confirmation means the writes have finished before a new store reads
        // them.
        waitText("Адреса сохранены")

        // A separate SettingsStore reads from the persisted DataStore, so matching values show
        // they were written out, not only held by the screen's store.
        val fresh = SettingsStore(ApplicationProvider.getApplicationContext())
        runBlocking {
            assertEquals(before.map { !it }, toggles.map { (_, flow) -> flow.first() })
            assertEquals(before.map { !it }, listOf(fresh.soundEnabled, fresh.vibrateEnabled, fresh.errorSoundEnabled,
                fresh.blindInventoryEnabled, fresh.strictPlanControlEnabled, fresh.uiLineCommentsEnabled, fresh.uiPackagesEnabled).map { it.first() })
            assertEquals("WH-002", fresh.defaultWarehouseId.first())
            assertEquals("ТСД-7", fresh.deviceName.first())
            assertEquals("urovo", fresh.scannerProfileCode.first())
            assertEquals("android.intent.ACTION_DECODE_DATA", fresh.scannerAction.first())
            assertEquals("my_extra", fresh.scannerExtra.first())
            assertEquals(AppMode.DIRECT_1C, fresh.appMode.first())
            assertEquals("http://127.0.0.1:1/hs", fresh.serverUrl.first())
            assertEquals("https://127.0.0.1:2/manifest", fresh.updateManifestUrl.first())
            assertEquals("https://127.0.0.1:2/reports", fresh.supportReportUrl.first())
            assertEquals("BETA", fresh.updateChannel.first())
            // Saving the server afterwards keeps the licence API address.
            fresh.setServerUrl("http://127.0.0.1:4")
            assertEquals("https://127.0.0.1:3/api", fresh.licenseApiUrl.first())
        }
    }

    @Test
    fun scannedConnectionQrSwitchesToDirectModeChecksServerAndDiagnosticsListSteps() {
        // Stopped in finally, so its port is released even when an assertion fails.
        val oneC = OneCStubServer(MASTER).start()
        try {
            // With nothing stored, a new AppContainer stores the profile recommended for this device.
            clearSettings()
            // The instance is discarded; only its write to the shared DataStore matters, which the
            // getter-based settings then reads.
            AppContainer(app)
            assertEquals("keyboard", runBlocking { settings.scannerProfileCode.first() })
            openSettingsFromLogin()
            // "%%%" is not valid Base64, so the payload cannot be read; the mode staying EPF shows
            // that nothing from it was applied.
            app.container.scannerHub.submit("lorvotix://connect/%%%", ScanSource.CAMERA)
            waitText("QR подключения повреждён или неполон")
            assertEquals(AppMode.EPF, runBlocking { settings.appMode.first() })

            // A readable payload naming the local 1C server, a database, warehouse W2 and a
            // scanner profile; applying it switches the mode and checks the server.
            app.container.scannerHub.submit(
                qr("""{"serverUrl":"${oneC.baseUrl}","database":"demo","warehouseId":"W2","scannerProfile":"honeywell"}"""),
                ScanSource.CAMERA,
            )
            // substring match, because the status text goes on after this prefix.
            waitText("Подключено: 1С доступна", substring = true)
            runBlocking {
                assertEquals(AppMode.DIRECT_1C, settings.appMode.first())
                assertEquals(oneC.baseUrl, settings.serverUrl.first())
                assertEquals("W2", settings.defaultWarehouseId.first())
                assertEquals("honeywell", settings.scannerProfileCode.first())
            }

            // The server address is plain http, hence the warning; no one has logged in here,
            // hence the user and warehouse lines.
            click("Диагностика")
            waitText("ВНИМАНИЕ: используется небезопасный HTTP", substring = true)
            // Each text, as a substring, must be found in the tree, or assertExists fails.
            listOf("1С доступна · расширение", "Пользователь не сохранён — выполните вход", "Склад нельзя проверить без входа")
                .forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        } finally {
            oneC.stop()
        }
    }

    @Test
    fun masterDataFileChosenInDocumentPickerShowsItsCounts() {
        openSettingsFromLogin()
        click("Загрузить из файла")
        // Under Robolectric started activities are recorded instead of run, so the picker never
        // opens.
        val shadow = shadowOf(compose.activity)
        // Peeks at the last request without consuming it, so its intent can be answered below.
        val request = shadow.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val file = File(app.cacheDir, "export.json").apply { writeText(MASTER) }
        // Delivers the picker's result to the activity as if a file had been chosen; the file
        // lives in the app's cacheDir so the file: Uri can be read.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitText("Загружено: 3 позиций, 2 складов", substring = true)
        // Checks that the data reached the container, not only the message.
        assertEquals(3, app.container.currentInfo().items)
    }

    @Test
    fun updateCheckFindsNewerVersionDownloadPassesHashAndReportReachesStandIn() {
        // 4096 bytes in a fixed pattern, byte i being (i*31) truncated to a byte: byte 9 is 279,
        // stored as 23.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { (it * 31).toByte() }) }
        // Serves this file as version 1.1.0 (code 2), the name the screen is expected to show.
        val stub = UpdateStubServer(apk, versionCode = 2, versionName = "1.1.0").start()
        try {
            openSettingsFromLogin()
            type("updateUrl", stub.manifestUrl)
            type("supportUrl", stub.reportUrl)
            click("Проверить обновления")
            waitText("Доступна версия 1.1.0")
            click("Скачать и установить 1.1.0")
            // Size and SHA-256 pass, the APK is written; only the installer's signature check is left.
            waitText("Обновление: APK подписан другим ключом")
            // The downloaded file must equal the served one byte for byte.
            assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates/lorvotix-update.apk").readBytes())

            click("Отправить отчёт в поддержку")
            waitText("Диагностический отчёт отправлен")
            assertEquals(1, stub.reports.size)
            // The report text is the failure message, so a mismatch shows what was sent.
            assertTrue(stub.reports[0], stub.reports[0].contains("\"deviceCode\":\"${app.container.deviceCode}\""))
        } finally {
            stub.stop()
        }
    }
}
