/*
 * Checks that the retry worker resends a draft left in ERROR to the 1C stub server. The draft is
 * built locally with one bolt scan and one photo and marked as errored. The app is then switched
 * to direct mode pointed at the server, and the worker runs twice: first with a wrong saved
 * password, then with the right one. After the second run, the server holds the operation and its
 * photo.
 */
package com.lorvotix.mobile1c.core.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.core.backend.JsonMasterDataSource
import com.lorvotix.mobile1c.core.backend.MasterDataFixture
import com.lorvotix.mobile1c.core.data.db.DraftStatus
import com.lorvotix.mobile1c.core.model.AppMode
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.stubs.onec.OneCStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The retry worker sends an operation left in ERROR, with its photos, once 1C answers again. */
@RunWith(RobolectricTestRunner::class)
class OperationRetryWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container

    @Test
    fun errorDraftIsSentWithItsPhotosOrRetriedWhileRefused() = runBlocking {
        // The stub serves the fixture master data and keeps what it receives, for the checks at
        // the end.
        val stub = OneCStubServer(MasterDataFixture.json()).start()
        val repo = container.draftRepository
        // The bolt is parsed from the same JSON, so its id and barcode match the server's data.
        val bolt = JsonMasterDataSource.parse(MasterDataFixture.json()).items().first { it.barcode == MasterDataFixture.BOLT }
        val tx = repo.createDraft(OperationType.RECEIPT, sourceWarehouseId = "WH-A", userId = "U1")
        repo.addScan(tx, bolt, bolt.barcode)
        repo.addPhoto(tx, File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path)
        repo.markError(tx, "нет связи")
        container.settings.setServerUrl(stub.baseUrl)
        container.settings.setAppMode(AppMode.DIRECT_1C)
        // Changing the mode swaps the backend asynchronously, so the test polls every 20 ms until
        // it is the hybrid one.
        while (container.backend.javaClass.simpleName != "HybridBackend") Thread.sleep(20)
        val worker = TestListenableWorkerBuilder<OperationRetryWorker>(app).build()

        container.credentialStore.save(MasterDataFixture.USER, "wrong")
        // A refused login makes the worker ask for a retry and keeps the draft in ERROR.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        assertEquals(DraftStatus.ERROR.name, repo.getOperation(tx)!!.status)

        container.credentialStore.save(MasterDataFixture.USER, MasterDataFixture.PASSWORD)
        // With the right password, the worker succeeds and the draft becomes ACCEPTED.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(DraftStatus.ACCEPTED.name, repo.getOperation(tx)!!.status)
        // The server received the single bolt line and the one photo attached to this transaction.
        assertEquals(listOf(MasterDataFixture.BOLT), stub.heldOperations().getValue(tx).items.map { it.barcode })
        assertEquals(1, stub.heldPhotoCount(tx))
        stub.stop()
    }
}
