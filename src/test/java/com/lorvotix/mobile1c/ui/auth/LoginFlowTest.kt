/*
 * UI tests of login and the menu on MainActivity at a 360×1600 dp screen, plus helpers used by
 * other UI tests: container, waitText, login and count. LoginFlowTest covers the demo accounts in
 * the default mode and the pending counter. ChangePasswordFlowTest covers a forced password change
 * in direct mode, and SavedCredentialsLoginTest covers automatic login from saved credentials. The
 * last two wrap the compose rule in a RuleChain, so settings and credentials are in place before
 * the activity launches.
 */
package com.lorvotix.mobile1c.ui.auth

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.backend.HybridBackend
import com.lorvotix.mobile1c.core.backend.MasterDataFixture
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.stubs.onec.OneCStubServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A getter, so each use reads the container of the currently running application.
 */
internal val container get() = ApplicationProvider.getApplicationContext<App>().container

/**
 * Waits up to 10 seconds for at least one node with the text, optionally as a substring; waitUntil
 * throws when time runs out.
 */
internal fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Fields and the button are found by their visible label text.
 */
internal fun AndroidComposeTestRule<*, *>.login(user: String, password: String) {
    onNodeWithText("Логин").performTextInput(user)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
}

/**
 * Counts nodes whose text matches exactly, used to check how many tiles or badges appear.
 */
internal fun AndroidComposeTestRule<*, *>.count(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LoginFlowTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun wrongPasswordShowsErrorAndStaysOnLogin() {
        compose.onNodeWithText("Вход в систему").assertExists()
        compose.login("sklad", "wrong")
        compose.waitText("Неверный пароль", substring = true)
        // A failed login leaves no session and saves no credentials.
        assertNull(container.sessionManager.current)
        assertNull(container.credentialStore.load())
    }

    @Test
    fun demoUsersSeeOwnLockedTilesAndLogoutReturnsToLogin() {
        compose.login("sklad", "1234")
        compose.waitText("Иванов Иван")
        // The storekeeper's six operations plus search and history; no admin tiles, all operations locked.
        listOf("Приёмка", "Сборка", "Отгрузка", "Перемещение", "Инвентаризация", "Проверка товара", "Поиск товара", "История")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Each missing tile's name is the assertion message, so a failure names the tile.
        listOf("Возврат", "Списание", "Расхождения", "Пользователи").forEach { assertEquals(it, 0, compose.count(it)) }
        // Each of the storekeeper's six operation tiles shows the license badge.
        assertEquals(6, compose.count("нужна лицензия"))
        // A successful login saves the login name.
        assertEquals("sklad", container.credentialStore.load()?.login)

        // Logout clears both the session and the saved credentials.
        compose.onNodeWithText("Выход").performClick()
        compose.waitText("Вход в систему")
        assertNull(container.sessionManager.current)
        assertNull(container.credentialStore.load())

        compose.login("admin", "1234")
        compose.waitText("Администратор ТСД")
        compose.onNodeWithText("Расхождения").assertExists()
        compose.onNodeWithText("Пользователи").assertExists()
        // The admin has eleven locked operation tiles.
        assertEquals(11, compose.count("нужна лицензия"))

        // A locked tile opens activation instead of its operation.
        compose.onNodeWithText("Приёмка").performClick()
        compose.waitText("Код устройства")
        compose.onNodeWithText("Лицензия не активирована").assertExists()
    }

    @Test
    fun pendingCounterCountsDraftAndReadyButNotErrorOrAccepted() {
        val repo = container.draftRepository
        // Creates a RECEIPT draft and returns its transaction id.
        suspend fun draft() = repo.createDraft(OperationType.RECEIPT, "WH-001", "USER-001")
        runBlocking {
            // One draft each in DRAFT, READY, ERROR and ACCEPTED, so the counter must show 2.
            draft()
            repo.markReadyToSend(draft())
            repo.markError(draft(), "сбой")
            repo.markAccepted(draft(), "00001")
        }
        compose.login("sklad", "1234")
        compose.waitText("📤 2")
        runBlocking { draft() } // the counter follows the table while the menu is shown
        compose.waitText("📤 3")
    }
}

/** Direct mode against the 1C stand-in, where an admin's password reset makes the user change it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ChangePasswordFlowTest {
    /**
     * Not a rule by itself; the chain below wraps it, so the setup runs before the activity
     * starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val stub = OneCStubServer(MasterDataFixture.json()).start()

    // Set before the app starts: the login screen keeps the backend it was built with.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Switches to direct mode at the stub and waits for the hybrid backend. It then logs in as
        // admin and resets the storekeeper's password to temp-1, which forces a change at the next
        // login.
        override fun before() = runBlocking {
            container.settings.setAppMode(AppMode.DIRECT_1C)
            container.settings.setServerUrl(stub.baseUrl)
            while (container.backend !is HybridBackend) delay(20)
            container.backend.auth(MasterDataFixture.ADMIN, MasterDataFixture.ADMIN_PASSWORD, container.deviceCode).getOrThrow()
            container.backend.resetManagedPassword(MasterDataFixture.USER, "temp-1").getOrThrow()
        }
        // Stops the stub and restores the default mode and an empty server URL.
        override fun after() = runBlocking {
            stub.stop()
            container.settings.setAppMode(AppMode.EPF)
            container.settings.setServerUrl("")
        }
    }).around(compose)

    @Test
    fun mustChangePasswordLeadsThroughChangeToMenuAndBackLeavesTheApp() {
        compose.login(MasterDataFixture.USER, "temp-1")
        compose.waitText("Смена пароля")
        compose.onNodeWithText("Новый пароль").performTextInput("new-pass-1")
        compose.onNodeWithText("Повторите новый пароль").performTextInput("new-pass-2")
        compose.onNodeWithText("Сменить пароль").performClick()
        // Mismatched passwords show the error and keep the change screen open.
        compose.onNodeWithText("Пароли не совпадают").assertExists()
        compose.onNodeWithText("Повторите новый пароль").performTextClearance()
        compose.onNodeWithText("Повторите новый пароль").performTextInput("new-pass-1")
        compose.onNodeWithText("Сменить пароль").performClick()
        compose.waitText("Петров Пётр")
        // The new password replaces the saved credentials.
        assertEquals("new-pass-1", container.credentialStore.load()?.password)

        // Back from the menu reached after a forced change finishes the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }
}

/** Credentials saved by an earlier run log in once by themselves when the app starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SavedCredentialsLoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Saved before the activity starts, so the app logs in with them by itself.
        override fun before() = container.credentialStore.save("sklad", "1234")
    }).around(compose)

    @Test
    fun savedCredentialsLogInAtStart() {
        compose.waitText("Иванов Иван")
        assertEquals("sklad", container.sessionManager.current?.user?.login)
        // After logout nothing is saved, so the new login screen stays.
        compose.onNodeWithText("Выход").performClick()
        compose.waitText("Вход в систему")
        // Lets queued UI work settle before checking that no session is left.
        compose.waitForIdle()
        assertNull(container.sessionManager.current)
    }
}
