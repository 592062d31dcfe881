/*
 * Runs operation set-up and scanning against the demo data, and in some tests against the imported
 * fixture or an unreachable address. Most tests drive AppNav screens; some build the view models
 * on a HeldBackend instead. The helpers log in by setting the session directly, show a route only
 * after the NavHostController is assigned, and idle the main looper while waiting so database
 * continuations can finish. Settings a test changes are put back afterwards.
 */
package com.lorvotix.mobile1c.ui.operation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.backend.DemoMasterDataSource
import com.lorvotix.mobile1c.core.backend.HeldBackend
import com.lorvotix.mobile1c.core.backend.HybridBackend
import com.lorvotix.mobile1c.core.backend.MasterDataFixture
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.core.sync.OperationRetryWorker
import com.lorvotix.mobile1c.ui.navigation.AppNav
import com.lorvotix.mobile1c.ui.navigation.Routes
import com.lorvotix.mobile1c.ui.theme.Mobile1CTheme
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Set-up (op/{op}) and scanning (op/scan/{op}/{txId}) driven through the app's own NavHost. */
@RunWith(RobolectricTestRunner::class)
class OperationFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each access, like the container below, rather than cached.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val c get() = app.container
    private lateinit var nav: NavHostController

    /** Settings (DataStore) outlive a test in this JVM: back to the defaults. */
    @After fun resetSettings() = runBlocking { c.settings.setAppMode(AppMode.EPF); c.settings.setStrictPlanControl(true) }

    /**
     * Authenticates the demo admin with the demo password and stores the session directly,
     * skipping the login screen.
     */
    private fun login() = runBlocking {
        c.sessionManager.set(c.backend.auth("admin", DemoMasterDataSource.DEMO_PASSWORD, c.deviceCode).getOrThrow())
    }

    private fun show(route: String) {
        // The first idle wait lets composition assign nav before navigate uses it; the second lets
        // the target screen compose.
        rule.runOnUiThread { rule.activity.setContent { Mobile1CTheme { nav = rememberNavController(); AppNav(c, nav) } } }
        rule.waitForIdle()
        rule.runOnUiThread { nav.navigate(route) }
        rule.waitForIdle()
    }

    /** Main-looper posts (Room continuations) are run while waiting. */
    private fun until(ms: Long = 5_000, cond: () -> Boolean) = rule.waitUntil(ms) { ShadowLooper.idleMainLooper(); cond() }

    /**
     * Matches exactly unless sub is true, and passes on any number of matches above zero.
     */
    private fun waitText(text: String, sub: Boolean = false) =
        until { rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Null when no operation with that id exists.
     */
    private fun status(tx: String) = runBlocking { c.draftRepository.getOperation(tx)?.status }

    private fun type(code: String) {
        // Replacing rather than appending makes each call enter only the given code, which
        // Добавить then submits.
        rule.onNode(hasSetTextAction() and hasText("Штрихкод вручную")).performTextReplacement(code)
        rule.onNodeWithText("Добавить").performClick()
    }

    /** op/RECEIPT: warehouse + demo document, start → scan screen of the new draft. */
    private fun startReceipt(): String {
        login()
        show(Routes.opSetup("RECEIPT"))
        // Choosing the warehouse loads its documents, so the demo document is waited for before it
        // is picked.
        rule.onNodeWithText("Основной склад").performClick()
        waitText("№ 000000012", sub = true)
        rule.onNodeWithText("№ 000000012", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Начать").performScrollTo().performClick()
        // The scan route has replaced the set-up once the current destination matches OP_SCAN.
        until { nav.currentDestination?.route == Routes.OP_SCAN }
        waitText("Факт: 0 шт / план 10")
        // The new draft's id, as carried in the scan route's txId argument.
        return nav.currentBackStackEntry!!.arguments!!.getString("txId")!!
    }

    @Test
    fun receiptStartCreatesDraftWithDocumentPlan() {
        val tx = startReceipt()
        val op = runBlocking { c.draftRepository.getOperation(tx) }!!
        // The draft stores the picked document and warehouse: demo document № 000000012 is
        // DOC-RCP-001 on WH-001.
        assertEquals("DOC-RCP-001" to "WH-001", op.documentId to op.warehouseId)
        // A second plan line, counted in metres, is also listed at zero.
        waitText("Факт: 0 м / план 50")
        // Back leads past the set-up (it left the stack), so a new start is not repeated.
        assertEquals(Routes.LOGIN, nav.previousBackStackEntry?.destination?.route)
    }

    @Test
    fun documentsOfAnEarlierWarehouseNeverReplaceTheChosenOnes() {
        // Replaces the demo data with the fixture, whose warehouses WH-A and WH-B and whose admin
        // the test uses.
        c.import(MasterDataFixture.json().toByteArray()).getOrThrow()
        runBlocking { c.sessionManager.set(c.backend.auth(MasterDataFixture.ADMIN, MasterDataFixture.ADMIN_PASSWORD, c.deviceCode).getOrThrow()) }
        // WH-A's documents (DOC-1) answer only after Склад Б was chosen, which has none.
        val held = HeldBackend(c.backend).apply { hold("documents WH-A") }
        val vm = OperationSetupViewModel(OperationType.RECEIPT, c.sessionManager, held, c.draftRepository)
        // Selecting WH-B starts its own load, which ends with no documents while WH-A's load is
        // still held.
        vm.selectWarehouse("WH-B")
        held.release("documents WH-A")
        until { held.ended.containsAll(listOf("documents WH-A", "documents WH-B")) }
        // WH-A's late reply did not overwrite WH-B's empty list.
        assertEquals(emptyList<BaseDocument>(), vm.documents)
    }

    @Test
    fun transferStartNeedsTwoDifferentWarehouses() {
        login()
        show(Routes.opSetup("TRANSFER"))
        rule.onNodeWithText("Склад-получатель").assertExists()
        rule.onNodeWithText("→ Основной склад").performClick()
        // With Основной склад as the receiving warehouse, Начать stays disabled; switching the
        // receiver to Склад запчастей below enables it.
        rule.onNodeWithText("Начать").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("→ Склад запчастей").performClick()
        rule.onNodeWithText("Начать").performScrollTo().assertIsEnabled()
    }

    @Test
    fun scansMergeUnknownOffersCreationDuplicateMarkingRefusedAndLinesEdit() {
        runBlocking { c.settings.setStrictPlanControl(false) } // strict control only accepts the plan
        startReceipt()
        type("4871234567890")
        waitText("Факт: 1 шт / план 10")
        // The same code from the broadcast source merges into the existing line rather than adding
        // a new one.
        rule.runOnIdle { c.scannerHub.submit("4871234567890", ScanSource.BROADCAST_INTENT) }
        waitText("Факт: 2 шт / план 10")
        // An unknown code adds no quantity and offers creation instead.
        type("999")
        waitText("➕ Создать товар: 999")
        val dataMatrix = "0104871234567890215ABCDEF"
        // Counts as one more unit on the same line; the identical code entered a second time is
        // refused and the fact stays at 3.
        type(dataMatrix)
        waitText("DataMatrix принят", sub = true)
        type(dataMatrix)
        waitText("Этот код маркировки уже отсканирован")
        waitText("Факт: 3 шт / план 10")

        rule.onNodeWithText("Фильтр масляный").performClick()
        rule.onNodeWithText("Изменить количество").performClick()
        // The quantity field is found by its current value 3 and set to 10.
        rule.onNode(hasSetTextAction() and hasText("3")).performTextReplacement("10")
        rule.onNodeWithText("Сохранить").performClick()
        waitText("Факт: 10 шт / план 10")

        rule.onNodeWithText("Кабель ВВГ 3x2.5").performClick()
        rule.onNodeWithText("Удалить строку").performClick()
        // Deleting removes the row from the list, not just its quantity.
        until { rule.onAllNodesWithText("Кабель ВВГ 3x2.5").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun offPlanFinishAsksReasonThenEpfWritesOutbox() {
        val tx = startReceipt()
        type("4871234567890")
        waitText("Факт: 1 шт / план 10")
        // 1 of 10 is a discrepancy, so finishing asks for a reason first.
        rule.onNodeWithText("Завершить").performClick()
        waitText("Есть расхождения")
        rule.onNode(hasSetTextAction() and hasText("Причина", substring = true)).performTextReplacement("недостача")
        rule.onNodeWithText("Подтвердить и отправить").performClick()
        // In EPF mode the send ends with ACCEPTED after writing a JSON file, named by type and id,
        // under outbox in the app's files.
        until { status(tx) == "ACCEPTED" }
        assertTrue(File(app.filesDir, "outbox/receipt_$tx.json").exists())
        // The reason is stored on the operation after an [ALLOW_DISCREPANCY] prefix.
        assertEquals("[ALLOW_DISCREPANCY] недостача", runBlocking { c.draftRepository.getOperation(tx) }!!.comment)
        waitText("Документ создан")
    }

    @Test
    fun discrepancyConfirmedTwiceQuicklySendsOnce() {
        login()
        val tx = runBlocking {
            // The draft, with one scanned demo item, is built straight in the repository, so no
            // screen is involved.
            c.draftRepository.createDraft(OperationType.WRITE_OFF, sourceWarehouseId = "WH-001", userId = "USER-000")
                .also { c.draftRepository.addScan(it, DemoMasterDataSource.items()[0], "4871234567890") }
        }
        // The send call for this draft is held, keeping the first finish in flight while the
        // second one is asked for.
        val held = HeldBackend(c.backend).apply { hold("send $tx") }
        val vm = OperationScanViewModel(tx, held, c.draftRepository, c.scannerHub, c.deviceCode, c.feedback, app, c.settings)
        repeat(2) { vm.finishWithDiscrepancy("недостача") {} }
        // A second send would reach the held call a few database steps after the first.
        runCatching { until(2_000) { held.calls.count { it == "send $tx" } > 1 } }
        held.release("send $tx")
        // Waits for the send to complete and for the view model to leave its finishing state.
        until { status(tx) == "ACCEPTED" && !vm.finishing }
        assertEquals(1, held.calls.count { it == "send $tx" })
    }

    @Test
    fun failedDirectSendLeavesErrorAndEnqueuesRetry() {
        // Lets the test read the enqueued work without a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        login()
        val port = ServerSocket(0).use { it.localPort } // closed again: nothing answers there
        runBlocking { c.settings.setServerUrl("http://127.0.0.1:$port"); c.settings.setAppMode(AppMode.DIRECT_1C) }
        // The backend is rebuilt after the settings change, and the send must go through the
        // hybrid one.
        until { c.backend is HybridBackend }
        val tx = runBlocking {
            c.draftRepository.createDraft(OperationType.WRITE_OFF, sourceWarehouseId = "WH-001", userId = "USER-000")
                .also { c.draftRepository.addScan(it, DemoMasterDataSource.items()[0], "4871234567890") }
        }
        show(Routes.opScan("WRITE_OFF", tx))
        waitText("Факт: 1 шт")
        rule.onNodeWithText("Завершить").performClick()
        val work = WorkManager.getInstance(app)
        // The send to the closed port fails, so the operation becomes ERROR and Завершить is shown
        // again.
        until(10_000) { status(tx) == "ERROR" && rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().isNotEmpty() }
        // Retry work is tagged with the worker's class name.
        assertTrue(work.getWorkInfosByTag(OperationRetryWorker::class.java.name).get().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun photoFromCameraAppShowsThumbAndDeletes() {
        // Photos are a 1C feature switched on in the master data (settings.features), not by the licence.
        c.import(MasterDataFixture.json().replace("\"settings\": {", "\"settings\": {\"features\": {\"photos\": true}, ").toByteArray()).getOrThrow()
        val tx = runBlocking {
            c.sessionManager.set(c.backend.auth(MasterDataFixture.ADMIN, MasterDataFixture.ADMIN_PASSWORD, c.deviceCode).getOrThrow())
            c.draftRepository.createDraft(OperationType.RECEIPT, sourceWarehouseId = "WH-A", userId = "U0")
        }
        show(Routes.opScan("RECEIPT", tx))
        // The photo action appears once the screen has read the imported features.
        until { rule.onAllNodesWithContentDescription("Фото").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Фото").performClick()
        // The device camera app writes the picture to the file behind the FileProvider Uri it was given
        // (<files-path name="photos" path="photos/">; the resolver's stream can't close on this JVM).
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("${app.packageName}.files", uri.authority)
        // The FileProvider path segment names the same directory under filesDir, so the Uri path
        // maps onto the real file, which gets three bytes.
        File(app.filesDir, uri.path!!).writeBytes(byteArrayOf(1, 2, 3))
        // Delivering RESULT_OK tells the screen the picture was written.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()) }
        waitText("документ")
        val file = File(runBlocking { c.draftRepository.observePhotos(tx).first() }.single().path)
        // The photo is kept under photos/<txId> with the three bytes written.
        assertEquals(File(app.filesDir, "photos/$tx") to 3L, file.parentFile to file.length())

        rule.onNodeWithContentDescription("Удалить фото").performClick()
        // Deletion removes both the row and the file.
        until { rule.onAllNodesWithText("документ").fetchSemanticsNodes().isEmpty() && !file.exists() }
    }
}
