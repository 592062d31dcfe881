package com.lorvotix.mobile1c.ui.item

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.backend.DataDto
import com.lorvotix.mobile1c.core.backend.HeldBackend
import com.lorvotix.mobile1c.core.backend.HybridBackend
import com.lorvotix.mobile1c.core.backend.ItemMovement
import com.lorvotix.mobile1c.core.backend.MasterDataFileDto
import com.lorvotix.mobile1c.core.backend.MetadataDto
import com.lorvotix.mobile1c.core.backend.OperationLine
import com.lorvotix.mobile1c.core.backend.OperationSubmission
import com.lorvotix.mobile1c.core.backend.UnitDto
import com.lorvotix.mobile1c.core.backend.UserDto
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.StockByWarehouse
import com.lorvotix.mobile1c.core.model.TsdRole
import com.lorvotix.mobile1c.core.model.Warehouse
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.stubs.onec.OneCStubServer
import com.lorvotix.mobile1c.ui.navigation.AppNav
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The app on screen with a reachable nav controller, plus the 1C stand-in for direct mode. */
@OptIn(ExperimentalTestApi::class)
class AppDriver(private val rule: AppRule) {
    // Read anew on each access from the activity the rule currently holds.
    val container: AppContainer get() = (rule.activity.application as App).container
    lateinit var nav: NavHostController
    var server: OneCStubServer? = null

    fun show() = rule.activity.setContent { nav = rememberNavController(); AppNav(container, nav) }

    // Passes once at least one node carries the text, with substring matching by default here;
    // click waits for an exact match and then requires a single node with it.
    fun wait(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // A click through semantics, so buttons below a short screen's fold are reached too.
    fun click(text: String) { wait(text, false); rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    fun login(user: String, password: String) {
        // Returns only when Выход is on screen, so callers continue from the logged-in home
        // screen.
        wait("Войти"); type("Логин", user); type("Пароль", password); click("Войти"); wait("Выход")
    }

    fun openTile(label: String) {
        // Needs exactly one scrollable node; scrolling brings a tile the lazy layout has not
        // composed yet into the tree before it is clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label)); click(label)
    }

    // Goes through the scanner hub as a keyboard-wedge scan, the same path a hardware scanner
    // feeds, once pending UI work is idle.
    fun scan(code: String) = rule.runOnIdle { container.scannerHub.submit(code, ScanSource.KEYBOARD_WEDGE) }

    /** Starts the stand-in on its master data, switches the app to direct mode and posts 4 of 10 planned filters. */
    fun startOneC() {
        // Kept in server so reset can stop it.
        val s = OneCStubServer(masterJson()).start().also { server = it }
        runBlocking { container.settings.setServerUrl(s.baseUrl); container.settings.setAppMode(AppMode.DIRECT_1C) }
        // The container swaps its backend after the settings change, so the calls below must wait
        // until it is the hybrid one.
        rule.waitUntil(5_000) { container.backend is HybridBackend }
        runBlocking {
            // The password secret1 matches the user's stored hash, the SHA-256 hex of the salt s1
            // followed by secret1.
            container.backend.auth("admin", "secret1", "dev").getOrThrow()
            // Records 4 filters against DOC-1, whose plan line asks for 10; the movement checks
            // later expect this receipt as RECEIPT ТСД-000001.
            container.backend.createOperation(OperationSubmission("TX-1", OperationType.RECEIPT, "WH-1", documentId = "DOC-1",
                userId = "U-ADM", deviceId = "dev", createdAt = "2025-01-10T10:00:00Z",
                lines = listOf(OperationLine("L1", "IT-1", FILTER.barcode, 4.0, "U-1", "шт")))).getOrThrow()
        }
    }

    /** Stops the stand-in and puts back the settings, which outlive a test in the process-wide DataStore. */
    fun reset() {
        // Null when startOneC was never called in the test.
        server?.stop()
        // Restores EPF mode, an empty server URL and WH-001, the state the other tests start from.
        runBlocking { container.settings.setAppMode(AppMode.EPF); container.settings.setServerUrl(""); container.settings.setDefaultWarehouse("WH-001") }
    }

    companion object {
        /**
         * The stock of 7 on WH-1 is the figure the check screen shows as Остаток (Главный склад):
         * 7 шт.
         */
        val FILTER = Item("IT-1", "Фильтр воздушный", "A-1", "4600000000015", "U-1", "шт", stocks = listOf(StockByWarehouse("WH-1", 7.0)))
        /**
         * Has an empty barcode and no stocks; it is the item a barcode is bound to in the search
         * test.
         */
        val BOLT = Item("IT-2", "Болт М8", "B-8", "", "U-1", "шт")

        /**
         * Lowercase hex with two digits per byte, so the 32 digest bytes give 64 characters.
         */
        private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Holds one admin allowed every operation type and settings, one warehouse, one unit, the
         * two items and the receipt document DOC-1 planning 10 filters.
         */
        fun masterJson(): String = Json.encodeToString(MasterDataFileDto.serializer(), MasterDataFileDto(MetadataDto(organizationId = "ORG"), DataDto(
            users = listOf(UserDto("U-ADM", "admin", sha("s1secret1"), "s1", name = "Админ", role = TsdRole.ADMIN,
                operations = OperationType.entries.toList(), canManageSettings = true)),
            warehouses = listOf(Warehouse("WH-1", "Главный склад")),
            units = listOf(UnitDto("U-1", "штука", "шт")),
            nomenclature = listOf(FILTER, BOLT),
            documents = listOf(BaseDocument("DOC-1", "ПР-1", "2025-01-10", OperationType.RECEIPT, "WH-1", "ООО Поставщик",
                items = listOf(DocumentLine("L1", "IT-1", FILTER.barcode, FILTER.name, "A-1", "U-1", "шт", 10.0)))),
        )))
    }
}

@RunWith(RobolectricTestRunner::class)
class ItemScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @After fun tearDown() { app.reset() }

    /** Direct mode on the stand-in, logged in, with the app's backend behind a [HeldBackend]. */
    private fun heldOneC(): HeldBackend {
        app.startOneC()
        // The view models read the user from the session manager, so it is set without going
        // through the login screen.
        runBlocking { app.container.sessionManager.set(app.container.backend.auth("admin", "secret1", "dev").getOrThrow()) }
        return HeldBackend(app.container.backend)
    }

    /**
     * Idles the Robolectric main looper on each poll so posted continuations run while waiting.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cond() }

    @Test
    fun epfSearchShowsStockOnWorkingWarehouseAndScanOpensItem() {
        // The working warehouse (WH-002) is the one the card reports, not the session's first.
        runBlocking { app.container.settings.setAppMode(AppMode.EPF); app.container.settings.setDefaultWarehouse("WH-002") }
        // Settings apply asynchronously, so the test waits until the container reports WH-002 and
        // has left the hybrid backend.
        rule.waitUntil(5_000) { app.container.defaultWarehouseId == "WH-002" && app.container.backend !is HybridBackend }
        app.show()
        app.login("admin", "1234")
        app.openTile("Поиск товара")
        app.type("Наименование, артикул или штрихкод", "фильтр")
        app.click("Фильтр масляный")
        app.wait("Остаток (Склад запчастей): 0 шт")
        // Stock on the other warehouse is listed as its own line under the working one.
        app.wait("Основной склад: 12 шт")
        app.click("К результатам")
        // A code that an item already owns, scanned from the results, opens that item's card,
        // which reports the code as bound.
        app.scan("4871234500017")
        app.wait("Кабель ВВГ 3x2.5")
        app.wait("Штрихкод уже привязан")
    }

    @Test
    fun directSearchCreatesUnknownBindsBarcodeAndLoadsMovements() {
        app.startOneC()
        app.show()
        app.login("admin", "secret1")
        app.openTile("Поиск товара")
        // Unknown code: creation is offered and the created item is found by it afterwards.
        app.scan("2000000000017")
        app.click("➕ Создать товар с кодом 2000000000017")
        app.type("Наименование", "Ремень приводной")
        app.click("Создать")
        app.wait("Товар создан в 1С")
        app.click("К результатам")
        app.scan("2000000000017")
        app.wait("Ремень приводной")
        app.click("К результатам")
        // A barcode typed in Search is bound to an item without one and then finds it.
        app.type("Наименование, артикул или штрихкод", "болт")
        app.click("Болт М8")
        app.click("Добавить штрихкод")
        app.type("Штрихкод вручную", "4600000000022")
        app.click("Применить введённый код")
        app.click("Привязать код 4600000000022")
        app.wait("Штрихкод 4600000000022 успешно записан в 1С")
        app.click("К результатам")
        app.wait("B-8 · ")
        app.scan("4600000000022")
        app.wait("Артикул: B-8")
        // Movements of the filter come from the receipt the stand-in holds.
        app.click("К результатам")
        app.scan(AppDriver.FILTER.barcode)
        app.click("Показать движения")
        app.wait("RECEIPT ТСД-000001")
    }

    @Test
    fun checkItemFindsTypedCodeAndCreatesUnknown() {
        app.startOneC()
        app.show()
        app.login("admin", "secret1")
        // The check screen is opened by route rather than by a tile.
        rule.runOnIdle { app.nav.navigate("check_item") }
        app.type("Артикул / ШК", AppDriver.FILTER.barcode)
        app.click("OK")
        // Comes from FILTER's stock of 7 on WH-1 in the master data.
        app.wait("Остаток (Главный склад): 7 шт")
        app.click("Показать движения")
        app.wait("RECEIPT ТСД-000001")
        app.type("Артикул / ШК", "2000000000024")
        app.click("OK")
        app.wait("Не найдено: 2000000000024")
        app.click("Добавить товар")
        app.type("Наименование", "Шайба 8")
        app.click("Создать")
        // The newly created item opens with zero stock on the only warehouse.
        app.wait("Остаток (Главный склад): 0 шт")
    }

    @Test
    fun checkItemShowsOnlyTheLatestLookupAndItsOwnMovements() {
        val held = heldOneC()
        // Built directly on the held backend, so only this instance sees the delayed replies.
        val vm = CheckItemViewModel(held, app.container.scannerHub, app.container.feedback, app.container.sessionManager)
        // Same path as typing into the field and pressing OK.
        fun lookUp(code: String) { vm.onManualInputChange(code); vm.submitManual() }
        // The filter's reply comes after the unknown code's: the unknown code stays the result.
        held.hold(AppDriver.FILTER.barcode)
        lookUp(AppDriver.FILTER.barcode)
        lookUp("2000000000024")
        // Waiting for the unknown code's lookup to end before releasing the first makes the
        // replies arrive in reverse order.
        until { "2000000000024" in held.ended }
        held.release(AppDriver.FILTER.barcode)
        until { AppDriver.FILTER.barcode in held.ended }
        // The late filter reply was dropped: there is no item, and the not-found code from the
        // later lookup remains.
        assertEquals(null to "2000000000024", vm.item to vm.notFound)
        // The filter's movements come after the next lookup: they are not shown for its result.
        lookUp(AppDriver.FILTER.barcode)
        until { vm.item != null }
        // Holding only IT-1's movements lets the next lookup replace the item while they are still
        // loading.
        held.hold("movements IT-1")
        vm.loadMovements()
        lookUp("2000000000024")
        until { vm.notFound != null }
        held.release("movements IT-1")
        until { "movements IT-1" in held.ended }
        // Neither the late movements nor a stuck loading flag remain after the result changed.
        assertEquals(null to false, vm.movements to vm.movementsLoading)
    }

    @Test
    fun searchShowsOnlyTheLatestQueryScanAndThePickedItemsMovements() {
        val held = heldOneC()
        // Subscribes to the scanner hub it is given, so app.scan reaches this instance.
        val vm = SearchViewModel(held, app.container.sessionManager, app.container.scannerHub, app.container.feedback)
        // A search still out when the query is cut below two characters leaves the list empty.
        held.hold("бо")
        vm.onQueryChange("бо")
        vm.onQueryChange("б")
        held.release("бо")
        until { "бо" in held.ended }
        assertEquals(emptyList<Item>(), vm.results)
        // The filter's reply comes after the next scan's: the unknown code stays pending.
        held.hold(AppDriver.FILTER.barcode)
        app.scan(AppDriver.FILTER.barcode)
        app.scan("2000000000024")
        until { "2000000000024" in held.ended }
        held.release(AppDriver.FILTER.barcode)
        until { AppDriver.FILTER.barcode in held.ended }
        assertEquals(null to "2000000000024", vm.selected to vm.pendingBarcode)
        // The filter's movements come after the bolt was picked: the bolt's own (none) load and stay.
        held.hold("movements IT-1")
        vm.select(AppDriver.FILTER); vm.loadMovements()
        vm.select(AppDriver.BOLT); vm.loadMovements()
        // IT-2 is not held, so the bolt's movements end first and the filter's arrive after them.
        until { "movements IT-2" in held.ended }
        held.release("movements IT-1")
        until { "movements IT-1" in held.ended }
        // The filter's late list did not replace the bolt's empty one.
        assertEquals(emptyList<ItemMovement>(), vm.movements)
    }
}
