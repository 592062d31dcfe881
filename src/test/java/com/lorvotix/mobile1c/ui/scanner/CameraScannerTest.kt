/*
 * Feeds generated barcode pictures to the camera screens through FileCamera and checks where each
 * decoded code leads. The search camera opens an item, and the licence camera passes only a
 * licence QR to the activation view model. The connection camera imports settings, and without
 * permission nothing is scanned. Each test opens its routes through AppNav first and only then
 * sets FileCamera.imageFile, which is cleared after every test.
 */
package com.lorvotix.mobile1c.ui.scanner

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.backend.DemoMasterDataSource
import com.lorvotix.mobile1c.core.config.ConnectionQr
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.stubs.FileCamera
import com.lorvotix.mobile1c.ui.license.ActivationViewModel
import com.lorvotix.mobile1c.ui.navigation.AppNav
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScannerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val container get() = (compose.activity.application as App).container
    private lateinit var nav: NavHostController

    /**
     * Cleared so a picture from one test is never seen by the next.
     */
    @After fun noPicture() { FileCamera.imageFile = null }

    /** A barcode picture as the camera would see it: black modules on white, with a quiet zone. */
    private fun picture(text: String, format: BarcodeFormat): File {
        // A QR symbol is drawn 400 by 400, a linear code 400 wide and 200 high.
        val m = MultiFormatWriter().encode(text, format, 400, if (format == BarcodeFormat.QR_CODE) 400 else 200)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Set modules become black pixels and the rest white.
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return tmp.newFile().also { ImageIO.write(img, "png", it) }
    }

    private fun open(vararg routes: String, grant: Boolean = true) {
        // Granted on the application shadow before composing, so the camera screen finds the
        // permission already held.
        if (grant) shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.runOnUiThread { compose.activity.setContent { nav = rememberNavController(); AppNav(container, nav) } }
        // Each route is pushed in order, so earlier ones stay on the back stack where
        // getBackStackEntry can find them.
        routes.forEach { r -> compose.runOnIdle { nav.navigate(r) } }
    }

    /**
     * Read on the idle UI thread, once the back stack has settled.
     */
    private val route get() = compose.runOnIdle { nav.currentBackStackEntry?.destination?.route }

    private fun waitForRoute(r: String) = compose.waitUntil(10_000) { route == r }

    @Test
    fun eanFromSearchCameraOpensItemCard() {
        // The settings store outlives a test in this process: the demo data needs EPF mode.
        runBlocking { container.settings.setAppMode(AppMode.EPF) }
        // The backend class changes only after the settings change has been applied.
        compose.waitUntil(5_000) { container.backend.javaClass.simpleName == "EpfFileBackend" }
        runBlocking {
            container.sessionManager.set(
                container.backend.auth("sklad", DemoMasterDataSource.DEMO_PASSWORD, container.deviceCode).getOrThrow()
            )
        }
        open("search")
        compose.onNodeWithContentDescription("Сканировать камерой").performClick()
        // The camera button has moved to the camera route.
        assertEquals("camera_scan", route)
        FileCamera.imageFile = picture("4871234567890", BarcodeFormat.EAN_13)
        // The decoded EAN takes the app back to search, which then shows the matching item.
        waitForRoute("search")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Фильтр масляный")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun licenseScannerIgnoresPlainBarcodeAndPassesLicenceQr() {
        open("activation", "camera_license")
        val vm = compose.runOnIdle {
            // The instance scoped to the activation entry, the same one its screen uses.
            ViewModelProvider(nav.getBackStackEntry("activation"))[ActivationViewModel::class.java]
        }
        FileCamera.imageFile = picture("4871234567890", BarcodeFormat.EAN_13)
        // Gives the camera time to decode the plain code; the route staying put shows it was
        // ignored.
        Thread.sleep(1500)
        assertEquals("camera_license", route)
        FileCamera.imageFile = picture("EAMLIC1.bm90LWEta2V5", BarcodeFormat.QR_CODE)
        waitForRoute("activation")
        // No issuer key exists, so the token is checked and refused: the view model got it.
        compose.waitUntil(10_000) { compose.runOnIdle { vm.message?.isError == true } }
    }

    @Test
    fun connectionQrReachesSettingsImport() {
        open("settings", "camera_connection")
        val json = """{"serverUrl":"http://127.0.0.1:9","warehouseId":"WH-002"}"""
        // The payload is the prefix followed by URL-safe Base64 of the JSON.
        val qr = ConnectionQr.PREFIX + Base64.getUrlEncoder().encodeToString(json.toByteArray())
        FileCamera.imageFile = picture(qr, BarcodeFormat.QR_CODE)
        waitForRoute("settings")
        // The decoded server URL reaches the settings store.
        compose.waitUntil(10_000) { runBlocking { container.settings.serverUrl.first() } == "http://127.0.0.1:9" }
    }

    @Test
    fun withoutPermissionTheCameraIsAskedForAndNotStarted() {
        open("camera_scan", grant = false)
        FileCamera.imageFile = picture("4871234567890", BarcodeFormat.EAN_13)
        compose.onNodeWithText("Нет разрешения на камеру").assertExists()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        // After a pause the route is unchanged, so the picture set above was never decoded.
        Thread.sleep(500)
        assertEquals("camera_scan", route)
    }
}
