/*
 * Robolectric UI tests for the administrator's discrepancy and user screens, driven through
 * AppDriver, which wraps the compose rule. Every test starts with the 1C server started, the app
 * shown and "admin" logged in, and ends with app.reset(). Each flow is checked in the UI and then
 * against app.container.backend.
 */
package com.lorvotix.mobile1c.ui.users

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.ui.item.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Before fun setUp() { app.startOneC(); app.show(); app.login("admin", "secret1") }
    @After fun tearDown() { app.reset() }

    @Test
    fun discrepancyFromStandInIsResolvedAndLeavesList() {
        app.openTile("Расхождения")
        // Waits for the discrepancy line that the local 1C server's data yields.
        app.wait("Недостача · прихт. 10.0 · прихов. 4.0")
        app.click("RECEIPT №ПР-1")
        app.type("Комментарий решения", "пересчитано")
        app.click("Записать в 1С")
        app.wait("Открытых расхождений нет")
        // The backend has to agree that nothing is left open.
        assertTrue(runBlocking { app.container.backend.getDiscrepancies().getOrThrow() }.isEmpty())
    }

    @Test
    fun userIsCreatedEditedResetAndMustChangePassword() {
        app.openTile("Пользователи")
        app.click("+")
        // An empty login is refused: save stays disabled until it is filled.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        app.type("Логин", "petrov")
        app.type("Имя", "Петров")
        app.type("Пароль", "temp12345")
        app.click("Сохранить")
        // Saved with the default role and active status.
        app.wait("Просмотр · активен")
        // Edit the name and role.
        app.click("petrov")
        // The name field is found by its current text and emptied, then refilled through its
        // label.
        rule.onNodeWithText("Петров").performTextClearance()
        app.type("Имя", "Петров П.")
        app.click("Просмотр")
        app.click("Кладовщик")
        app.click("Сохранить")
        app.wait("Кладовщик · активен")
        // single throws unless exactly one user has this login; its operations are kept for the
        // comparison below.
        val saved = runBlocking { app.container.backend.getManagedUsers().getOrThrow() }.single { it.login == "petrov" }
        assertEquals("Петров П.", saved.name)
        // The same login created again with a space before it keeps that user's operations.
        app.click("+")
        app.type("Логин", " petrov")
        app.type("Имя", "Петров П.")
        app.type("Пароль", "temp12345")
        app.click("Просмотр")
        app.click("Кладовщик")
        app.click("Сохранить")
        // The form's title disappearing shows that the save went through and the form closed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Новый сотрудник").fetchSemanticsNodes().isEmpty() }
        // single also shows that the login with a leading space did not create a second user.
        assertEquals(saved.operations, runBlocking { app.container.backend.getManagedUsers().getOrThrow() }.single { it.login == "petrov" }.operations)
        // Reset the password (the second row's link), then the new user logs in with it.
        rule.onAllNodesWithText("пароль")[1].performClick()
        app.type("Новый пароль", "reset5678")
        app.click("Сбросить")
        app.wait("Временный пароль установлен")
        app.click("Назад")
        app.click("Выход")
        app.wait("Войти")
        // Empties both fields, which may still hold the administrator's earlier input.
        rule.onNodeWithText("Логин").performTextClearance()
        rule.onNodeWithText("Пароль").performTextClearance()
        app.type("Логин", "petrov")
        app.type("Пароль", "reset5678")
        app.click("Войти")
        // A password set by reset is temporary, so login leads to the password-change screen.
        app.wait("Смена пароля")
    }
}
