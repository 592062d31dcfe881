/*
 * Runs the real MainActivity under Robolectric through login into item search. It then checks that
 * scans from two input paths reach the app's ScannerHub with the right source. One code is typed
 * as key events dispatched to the activity. Another is sent as a broadcast after the scanner
 * profile is switched through settings. A main-dispatcher coroutine collects hub events into a
 * list for the assertions.
 */
package com.lorvotix.mobile1c

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.core.scanner.ScanEvent
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.core.scanner.ScannerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/** The real App + MainActivity: hardware key events and scanner broadcasts reach the ScannerHub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the Application each time, so the test uses the same container as the running
     * app.
     */
    private val container get() = ApplicationProvider.getApplicationContext<App>().container

    /**
     * Polls the semantics tree for up to 10 seconds until at least one node shows the text.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun wedgeKeysAndScannerBroadcastReachTheHub() {
        waitText("Вход в систему")
        compose.onNodeWithText("Логин").performTextInput("sklad")
        compose.onNodeWithText("Пароль").performTextInput("1234")
        compose.onNodeWithText("Войти").performClick()
        waitText("Поиск товара")
        compose.onNodeWithText("Поиск товара").performClick()
        // Waits until the wedge reports enabled before any key is sent.
        compose.waitUntil(10_000) { container.keyboardWedge.enabled }

        val events = mutableListOf<ScanEvent>()
        // Main.immediate starts collecting at once, so collection is active before the keys are
        // dispatched.
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        scope.launch { container.scannerHub.events.collect { events += it } }

        // Key events typed by a keyboard-wedge scanner, ended by ENTER, go through MainActivity.
        compose.activityRule.scenario.onActivity { activity ->
            "4871234567890".forEach { c ->
                val code = KeyEvent.KEYCODE_0 + (c - '0')
                // A digit maps to KEYCODE_0 plus its offset, e.g. '7' gives KEYCODE_0 + 7.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            // Only ENTER's ACTION_DOWN is sent; the assertion below expects that to end the code.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
        compose.waitForIdle()
        // single() also proves the whole key sequence produced exactly one event.
        assertEquals(ScanEvent("4871234567890", ScanSource.KEYBOARD_WEDGE), events.single())
        waitText("Фильтр масляный")

        // A broadcast scanner with the configured profile's action and extra.
        val urovo = ScannerProfile.UROVO
        runBlocking { container.settings.setScannerProfile(urovo.code, urovo.intentAction, urovo.barcodeExtra) }
        compose.waitForIdle()
        // Drains work queued on the main looper by the profile change before the broadcast is
        // sent.
        shadowOf(Looper.getMainLooper()).idle()
        container.appContext.sendBroadcast(Intent(urovo.intentAction).putExtra(urovo.barcodeExtra, "4871234500017"))
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        // last() is used because the list already holds the wedge event.
        assertEquals(ScanEvent("4871234500017", ScanSource.BROADCAST_INTENT), events.last())
        scope.cancel()
    }
}
