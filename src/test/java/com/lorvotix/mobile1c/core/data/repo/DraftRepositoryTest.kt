/*
 * Tests the draft repository, its Room database and the EPF exporter through the app container.
 * The first test builds a draft's lines from scans (base barcode, package barcode, marking code,
 * undo) and walks its statuses, checking which ones count as pending or retryable. The second
 * writes a version-1 database by hand and checks the upgrade, and the third exports pending drafts
 * to one file each. Plan lines passed at creation come before scanned lines, so line indexes in
 * the assertions depend on that order.
 */
package com.lorvotix.mobile1c.core.data.repo

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.core.data.db.AppDatabase
import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.PackageInfo
import com.lorvotix.mobile1c.core.model.StockByWarehouse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DraftRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * A getter, so the container is read from the application on each access.
     */
    private val container get() = app.container
    /**
     * A box package of 12 and a stock of 30 on W1 feed the merge and stock-copy checks below.
     */
    private val item = Item(
        id = "I1", name = "Молоко", barcode = "460001", unitId = "U", unit = "шт",
        packages = listOf(PackageInfo("460009", "BOX", "кор", 12.0)),
        stocks = listOf(StockByWarehouse("W1", 30.0)),
    )

    @Test
    fun draftGoesFromScansToReadyErrorAndAccepted() = runBlocking {
        val repo = container.draftRepository
        val dao = container.database.draftDao()
        // The plan line for I2 is seeded into the draft although I2 is never scanned.
        val plan = listOf(DocumentLine("L1", "I2", "460002", "Кефир", unitId = "U", unit = "шт", qtyPlan = 3.0))
        val tx = repo.createDraft(OperationType.RECEIPT, sourceWarehouseId = "W1", userId = "u1", documentPlan = plan)
        // Scanning the item's own barcode adds one base unit.
        assertEquals(1.0, repo.addScan(tx, item, "460001").qty, 0.0)
        // The box adds its coefficient, 1 + 12 = 13.
        assertEquals(13.0, repo.addScan(tx, item, "460009").qty, 0.0) // box merges into the same line
        // A marking code makes its own line for I3, and the same code a second time throws
        // DuplicateMarkingCodeException.
        repo.addScan(tx, item.copy(id = "I3"), "x", markingCode = "CODE1")
        try {
            repo.addScan(tx, item.copy(id = "I3"), "x", markingCode = "CODE1"); fail()
        } catch (_: DuplicateMarkingCodeException) {}
        val lines = dao.getLines(tx)
        // Plan line first, then scanned lines in the order they were first scanned.
        assertEquals(listOf("I2", "I1", "I3"), lines.map { it.itemId })
        // The line takes the item's stock for the draft's warehouse W1, which is 30.
        assertEquals(30.0, lines[1].stockOnWarehouse!!, 0.0)
        repo.decreaseLastScan(tx) // the unplanned marked line goes with its only code
        assertEquals(listOf("I2", "I1"), dao.getLines(tx).map { it.itemId })
        // The second undo reaches I1, whose last scan was the box, and returns the item's name.
        assertEquals("Молоко", repo.decreaseLastScan(tx))
        assertEquals(1.0, dao.getLines(tx)[1].qty, 0.0) // 13 - box step 12

        assertEquals(1, dao.observePendingCount().first()) // a DRAFT is pending
        // A READY draft is listed by pendingOperations and still counted as pending.
        repo.markReadyToSend(tx)
        assertEquals(listOf(tx), repo.pendingOperations().map { it.transactionId })
        assertEquals(1, dao.observePendingCount().first())
        repo.markSending(tx)
        // After sending then error, the draft leaves the pending count and appears in
        // retryableOperations with its error text.
        repo.markError(tx, "нет связи")
        assertEquals(0, dao.observePendingCount().first())
        assertEquals("нет связи", repo.retryableOperations().single().lastError)
        // Accepting stores the document number, clears lastError and drops the draft from
        // observeOperations.
        repo.markAccepted(tx, "00042")
        assertNull(repo.getOperation(tx)!!.lastError)
        assertTrue(dao.observeOperations().first().isEmpty())
    }

    @Test
    fun oldestDatabaseIsMigratedAndOpens() = runBlocking {
        // The schema is written by hand at the path AppDatabase opens, so build has to migrate it.
        val file = app.getDatabasePath("mobile1c.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE draft_operation (transactionId TEXT NOT NULL, operation TEXT NOT NULL, warehouseId TEXT NOT NULL, warehouseFromId TEXT, warehouseToId TEXT, documentId TEXT, userId TEXT NOT NULL, comment TEXT, status TEXT NOT NULL, createdAt TEXT NOT NULL, updatedAt TEXT NOT NULL, documentNumber TEXT, lastError TEXT, PRIMARY KEY(transactionId))")
            execSQL("CREATE TABLE draft_line (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, transactionId TEXT NOT NULL, lineId TEXT, itemId TEXT NOT NULL, barcode TEXT NOT NULL, name TEXT NOT NULL, qty REAL NOT NULL, unitId TEXT NOT NULL, unitName TEXT NOT NULL, packageBarcode TEXT, coefficient REAL NOT NULL, markingSystem TEXT, markingCodesRaw TEXT)")
            execSQL("CREATE INDEX index_draft_line_transactionId ON draft_line (transactionId)")
            // A row in the old SENT status. Empty timestamps satisfy NOT NULL.
            execSQL("INSERT INTO draft_operation (transactionId, operation, warehouseId, userId, status, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("T1", "RECEIPT", "W1", "u1", "SENT", "", ""))
            // Setting the SQLite user_version to 1 is what Room reads to pick the migrations to
            // run.
            version = 1
            close()
        }
        val db = AppDatabase.build(app)
        // After migration, the old SENT status reads as ACCEPTED.
        assertEquals("ACCEPTED", db.draftDao().getOperation("T1")!!.status)
        db.close()
    }

    @Test
    fun exportWritesOneEpfFilePerPendingOperation() = runBlocking {
        val repo = container.draftRepository
        // With no drafts, export reports a count of 0.
        assertEquals(0, container.draftExporter.exportPending(1L).count)
        val tx = repo.createDraft(OperationType.RETURN, "W1", "u1", returnKind = "FROM_CUSTOMER")
        // A return with returnKind, and a scan with series S1, both of which must reach the file.
        repo.addScan(tx, item, "460001", seriesId = "S1")
        val sent = repo.createDraft(OperationType.RECEIPT, "W1", "u1")
        // The accepted draft must be left out, so only one file is written.
        repo.markAccepted(sent, "1")
        val result = container.draftExporter.exportPending(2L)
        assertEquals(1, result.count)
        val text = File(result.path).listFiles()!!.single().readText()
        // The file is pretty-printed with ": " spacing. Passing text as the message shows the
        // whole file when the check fails.
        assertTrue(text, "\"returnKind\": \"FROM_CUSTOMER\"" in text && "\"series\": \"S1\"" in text && "\"qty\": 1.0" in text)
    }
}
