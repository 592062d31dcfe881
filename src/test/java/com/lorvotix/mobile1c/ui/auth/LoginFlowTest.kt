package com.lorvotix.mobile1c.ui.auth

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

internal val container get() = ApplicationProvider.getApplicationContext<App>().container

internal fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun AndroidComposeTestRule<*, *>.login(user: String, password: String) {
    onNodeWithText("Логин").performTextInput(user)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
}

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
        listOf("Возврат", "Списание", "Расхождения", "Пользователи").forEach { assertEquals(it, 0, compose.count(it)) }
        assertEquals(6, compose.count("нужна лицензия"))
        assertEquals("sklad", container.credentialStore.load()?.login)

        compose.onNodeWithText("Выход").performClick()
        compose.waitText("Вход в систему")
        assertNull(container.sessionManager.current)
        assertNull(container.credentialStore.load())

        compose.login("admin", "1234")
        compose.waitText("Администратор ТСД")
        compose.onNodeWithText("Расхождения").assertExists()
        compose.onNodeWithText("Пользователи").assertExists()
        assertEquals(11, compose.count("нужна лицензия"))

        // A locked tile opens activation instead of its operation.
        compose.onNodeWithText("Приёмка").performClick()
        compose.waitText("Код устройства")
        compose.onNodeWithText("Лицензия не активирована").assertExists()
    }
}

/** Credentials saved by an earlier run log in once by themselves when the app starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SavedCredentialsLoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = container.credentialStore.save("sklad", "1234")
    }).around(compose)

    @Test
    fun savedCredentialsLogInAtStart() {
        compose.waitText("Иванов Иван")
        assertEquals("sklad", container.sessionManager.current?.user?.login)
        // After logout nothing is saved, so the new login screen stays.
        compose.onNodeWithText("Выход").performClick()
        compose.waitText("Вход в систему")
        compose.waitForIdle()
        assertNull(container.sessionManager.current)
    }
}
