/*
 * Drives the history screen through the app's own NavHost on the demo backend. One runBlocking
 * block logs in and seeds three operations in different states. The activity content is then
 * swapped for AppNav so the test holds its NavHostController, and the screen is opened by route
 * only after the first idle wait has assigned it. The checks then walk the status tabs, the export
 * action and the reopening of a draft in that order, and each check depends on the seeded rows.
 */
package com.lorvotix.mobile1c.ui.history

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.backend.DemoMasterDataSource
import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.ui.navigation.AppNav
import com.lorvotix.mobile1c.ui.theme.Mobile1CTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val container = ApplicationProvider.getApplicationContext<App>().container

    @Test
    fun tabsFilterExportAndContinueDraft() {
        val repo = container.draftRepository
        // Holds the last expression of the block, the id of the receipt draft created on its final
        // line, which the tap on that row must carry as txId.
        val draft = runBlocking {
            container.sessionManager.set(container.backend.auth("admin", DemoMasterDataSource.DEMO_PASSWORD, container.deviceCode).getOrThrow())
            val plan = listOf(DocumentLine("L1", "I2", "460002", "Кефир", unitId = "U", unit = "шт", qtyPlan = 3.0))
            // Moved through ready-to-send to error, with the message that the Ошибки tab shows.
            val failed = repo.createDraft(OperationType.WRITE_OFF, "W1", "u1")
            repo.markReadyToSend(failed)
            repo.markError(failed, "нет связи")
            // Accepted with a number, so only the shipment belongs in Отправленные.
            repo.markAccepted(repo.createDraft(OperationType.SHIPMENT, "W1", "u1"), "РТ-7")
            // Left as a draft with a one-line plan; its item name Кефир is what the scan screen
            // shows after reopening.
            repo.createDraft(OperationType.RECEIPT, "W1", "u1", documentPlan = plan)
        }
        lateinit var nav: NavHostController
        rule.runOnUiThread { rule.activity.setContent { Mobile1CTheme { nav = rememberNavController(); AppNav(container, nav) } } }
        rule.waitForIdle()
        rule.runOnUiThread { nav.navigate("history") }

        rule.onNodeWithText("Приёмка").assertExists()
        rule.onNodeWithText("Списание").assertExists()
        rule.onNodeWithText("Отгрузка").assertExists()
        rule.onNodeWithText("Отправленные").performClick()
        rule.onNodeWithText("Отгрузка").assertExists()
        rule.onAllNodesWithText("Приёмка").assertCountEquals(0)
        rule.onNodeWithText("Ошибки").performClick()
        rule.onAllNodesWithText("Приёмка").assertCountEquals(0)
        rule.onNodeWithText("нет связи").assertExists()
        rule.onNodeWithText("Черновики").performClick()
        rule.onAllNodesWithText("Списание").assertCountEquals(0)
        rule.onAllNodesWithText("Отгрузка").assertCountEquals(0)

        // Only the DRAFT is pending; the ERROR row is left to the retry worker.
        rule.onNodeWithContentDescription("Экспорт").performClick()
        // Export runs asynchronously, so the count text is polled for up to five seconds rather
        // than asserted at once.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Экспортировано: 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Приёмка").performClick()
        rule.runOnIdle { assertEquals(draft, nav.currentBackStackEntry?.arguments?.getString("txId")) }
        rule.onNodeWithText("Кефир", substring = true).assertExists()
    }
}
