/*
 * Exercises the app container's backend in direct mode against OneCStubServer loaded with
 * MasterDataFixture data. Before each test, the app's settings are switched to DIRECT_1C with the
 * stub's URL. The setup then waits for the container to swap in a HybridBackend. Tests call that
 * backend and check both the replies and what the stub holds. They cover login and repeat-safe
 * operation sending, fallback to an imported JSON cache when the server is unreachable, and one
 * pass over every backend call.
 */
package com.lorvotix.mobile1c.core.backend

import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.ADMIN
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.ADMIN_PASSWORD
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.BOLT
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.PASSWORD
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.USER
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import com.lorvotix.mobile1c.stubs.onec.OneCStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Direct 1C mode against the 1C stand-in, set up through the app's own settings. */
@RunWith(RobolectricTestRunner::class)
class DirectModeTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container
    private val stub = OneCStubServer(MasterDataFixture.json()).start()
    private val dev get() = container.deviceCode

    @Before
    fun directMode() = runBlocking {
        container.settings.setAppMode(AppMode.DIRECT_1C)
        container.settings.setServerUrl(stub.baseUrl)
        // The backend swap after the settings change is not immediate. Setup polls every 20 ms for
        // up to 5 s, and the assert then fails clearly on timeout.
        val until = System.currentTimeMillis() + 5_000
        while (container.backend !is HybridBackend && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(container.backend is HybridBackend)
    }

    /**
     * The fallback test stops the stub itself, so stop runs twice there.
     */
    @After
    fun stop() = stub.stop()

    @Test
    fun logsInAgainst1CAndSendsAnOperationTheStandInHolds() = runBlocking {
        // A wrong password must fail with a non-network BackendException, which tells a refusal
        // apart from an unreachable server.
        val refused = container.backend.auth(USER, "wrong", dev).exceptionOrNull() as BackendException
        assertFalse(refused.isNetwork)
        val session = container.backend.auth(USER, PASSWORD, dev).getOrThrow()
        assertEquals(listOf("WH-A"), session.warehouses.map { it.id })
        assertTrue(!session.token.isNullOrBlank())

        // The first send is posted, and the stub keeps its two item lines under the transaction
        // id.
        val first = container.backend.createOperation(MasterDataFixture.receipt("tx-d-1")).getOrThrow()
        assertEquals(OperationStatus.POSTED to false, first.status to first.alreadyProcessed)
        assertEquals(listOf("IT-1", "IT-2"), stub.heldOperations().getValue("tx-d-1").items.map { it.itemId })
        // Resending the same transaction id returns the first document number with
        // alreadyProcessed true, and the stub still holds one operation.
        val again = container.backend.createOperation(MasterDataFixture.receipt("tx-d-1")).getOrThrow()
        assertEquals(first.documentNumber to true, again.documentNumber to again.alreadyProcessed)
        assertEquals(1, stub.heldOperations().size)
    }

    @Test
    fun fallsBackToTheUnexpiredJsonCacheOnlyWhenTheStandInIsDown() = runBlocking {
        // With the server down and no cache imported yet, auth fails with a network error.
        stub.stop()
        val noCache = container.backend.auth(USER, PASSWORD, dev).exceptionOrNull() as BackendException
        assertTrue(noCache.isNetwork)

        // After importing the fixture JSON, the backend is read again. Reads such as auth and
        // barcode lookup are then answered from the cache, which also rejects a wrong password.
        container.import(MasterDataFixture.json().toByteArray()).getOrThrow()
        val backend = container.backend
        assertEquals("Петров Пётр", backend.auth(USER, PASSWORD, dev).getOrThrow().user.name)
        assertTrue(backend.auth(USER, "wrong", dev).isFailure)
        assertEquals("IT-1", backend.getItemByBarcode(BOLT, "WH-A").getOrThrow()?.id)
        // Writes never fall back: the operation fails with Direct's network error.
        assertTrue((backend.createOperation(MasterDataFixture.receipt("tx-off")).exceptionOrNull() as BackendException).isNetwork)
    }

    @Test
    fun everyBackendCallReachesTheStandIn() = runBlocking {
        val b = container.backend
        assertTrue(b.getEntitlements().isFailure) // no token yet
        // The admin login supplies the token the later calls depend on.
        b.auth(ADMIN, ADMIN_PASSWORD, dev).getOrThrow()
        assertTrue(container.checkServer(stub.baseUrl).getOrThrow().startsWith("1С доступна"))
        assertEquals("ORG-TEST", container.healthSnapshot()?.database)
        // Refreshing the cache from the server brings in the fixture's two items.
        assertEquals(2, container.refreshMasterCache().getOrThrow().items)

        // Look-ups
        assertEquals("PRO", b.getEntitlements().getOrThrow().licenseType)
        assertEquals(2, b.getWarehouses().getOrThrow().size)
        assertEquals(listOf("L1", "L2"), b.getDocuments(OperationType.RECEIPT, "WH-A").getOrThrow().single().items.map { it.lineId })
        assertEquals(100.0, b.getItemByBarcode(BOLT, "WH-A").getOrThrow()!!.stockOn("WH-A"), 0.0)
        assertEquals(listOf("IT-2"), b.searchItems("гайка", "WH-A").getOrThrow().map { it.id })
        assertEquals(listOf("P1"), b.getPartners("метиз").getOrThrow().map { it.id })
        assertEquals(listOf("Брак"), b.getReasons().getOrThrow().map { it.name })
        assertEquals(listOf("PT1"), b.getPriceTypes().getOrThrow().map { it.id })

        // Items: create, bind a barcode, series and movements after a receipt of 8 bolts (plan 10)
        val created = b.createItem(CreateItemRequest("Шайба", "4600000000001", warehouseId = "WH-A")).getOrThrow()
        // A second create with the same barcode reports alreadyExisted instead of making a new
        // item.
        assertFalse(created.alreadyExisted)
        assertTrue(b.createItem(CreateItemRequest("Шайба", "4600000000001")).getOrThrow().alreadyExisted)
        b.bindBarcode(created.item.id, "4600000000002").getOrThrow()
        assertEquals(created.item.id, b.getItemByBarcode("4600000000002", "WH-A").getOrThrow()?.id)
        // Binding a barcode that already belongs to another item fails.
        assertTrue(b.bindBarcode("IT-2", BOLT).isFailure)
        // The quantity 8 here is what getItemMovements reports and what later appears as
        // receivedQty.
        b.createOperation(MasterDataFixture.receipt("tx-all", qty = 8.0)).getOrThrow()
        assertEquals(listOf("П-01", "П-02"), b.getItemSeries("IT-2").getOrThrow().map { it.number })
        assertEquals(listOf(8.0), b.getItemMovements("IT-1").getOrThrow().map { it.qty })
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        b.uploadPhoto("tx-all", photo, 1).getOrThrow()
        // A photo for an unknown transaction id is rejected.
        assertTrue(b.uploadPhoto("tx-none", photo, null).isFailure)

        // Discrepancies computed from the receipt, resolved and gone
        val d = b.getDiscrepancies().getOrThrow().single()
        // Plan 10 against 8 received yields one shortage, expected 10 and received 8.
        assertEquals(Triple("Недостача", 10.0, 8.0), Triple(d.resultType, d.expectedQty, d.receivedQty))
        // Once resolved with APPROVE_SHORTAGE, the discrepancy no longer appears in the list.
        b.resolveDiscrepancy(DiscrepancyResolution(d.id, d.type, "APPROVE_SHORTAGE", "пересчитано", "U0")).getOrThrow()
        assertTrue(b.getDiscrepancies().getOrThrow().isEmpty())

        // Users: create with a temporary password, reset it, the user must change it, then logs in with the new one
        assertTrue(b.saveManagedUser(SaveUserRequestDto("", "x", TsdRole.VIEWER, true, emptyList(), emptyList())).isFailure)
        b.saveManagedUser(SaveUserRequestDto("new1", "Новый", TsdRole.SHIPPER, true, listOf("WH-B"), listOf(OperationType.SHIPMENT), "tmp1")).getOrThrow()
        // A user created with an initial password must change it at first login.
        assertTrue(b.getManagedUsers().getOrThrow().single { it.login == "new1" }.mustChangePassword)
        b.resetManagedPassword("new1", "tmp2").getOrThrow()
        // After a reset the must-change flag is still set at login; changing the password clears
        // it.
        assertTrue(b.auth("new1", "tmp2", dev).getOrThrow().mustChangePassword)
        b.changePassword("tmp2", "secret9").getOrThrow()
        assertFalse(b.auth("new1", "secret9", dev).getOrThrow().mustChangePassword)
        // The last login was a non-admin user, so listing users fails.
        assertTrue(b.getManagedUsers().isFailure) // not an admin
    }
}
