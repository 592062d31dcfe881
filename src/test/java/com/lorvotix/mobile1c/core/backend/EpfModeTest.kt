/*
 * Runs the default file-exchange backend through the application container. Before any import, the
 * built-in demo account answers auth. After the fixture JSON is imported, that file's users,
 * warehouses, documents and barcodes answer instead, and the demo account is refused. A created
 * operation is then written as a JSON file under the app's outbox directory, and the test decodes
 * it back to check its metadata and lines.
 */
package com.lorvotix.mobile1c.core.backend

import androidx.test.core.app.ApplicationProvider
import com.lorvotix.mobile1c.App
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.BOLT_BOX
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.PASSWORD
import com.lorvotix.mobile1c.core.backend.MasterDataFixture.USER
import com.lorvotix.mobile1c.core.model.OperationType
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EPF (file exchange) mode, the app's default, through the app's container. */
@RunWith(RobolectricTestRunner::class)
class EpfModeTest {
    /**
     * The Robolectric application, whose container supplies the backend, the import entry point
     * and the device code used by every test here.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container

    @Test
    fun withoutFileTheDemoUserLogsIn() = runBlocking {
        // fromFile is false because nothing has been imported yet, so auth below is served by the
        // demo master-data source.
        assertFalse(container.currentInfo().fromFile)
        // auth takes login, password and device code and returns a Result; getOrThrow turns a
        // failed login into a test failure.
        val session = container.backend.auth("sklad", DemoMasterDataSource.DEMO_PASSWORD, container.deviceCode).getOrThrow()
        assertEquals("Иванов Иван", session.user.name)
        // A wrong password on the demo account comes back as a failed Result rather than a thrown
        // exception.
        assertTrue(container.backend.auth("sklad", "0000", container.deviceCode).isFailure)
    }

    @Test
    fun importedFileServesLoginAndLookupsAndAnExpiredOneIsRefused() = runBlocking {
        // import takes the raw JSON bytes. The fixture has two nomenclature entries, IT-1 and
        // IT-2, so the returned info reports items = 2 along with the file's organizationId.
        val info = container.import(MasterDataFixture.json().toByteArray()).getOrThrow()
        assertTrue(info.fromFile)
        assertEquals("ORG-TEST" to 2, info.organizationId to info.items)

        // Read after the import, so this is the backend serving the imported file.
        val backend = container.backend
        // The login is sent upper-cased and still succeeds against the fixture's lower-case login.
        // The fixture user has salt s1, so the stored hash is SHA-256 of "s1" followed by the
        // password.
        val session = backend.auth(USER.uppercase(), PASSWORD, container.deviceCode).getOrThrow()
        // Warehouses and allowed operations come from the user record, and licenseType comes from
        // the file's settings.license block.
        assertEquals(listOf("WH-A"), session.warehouses.map { it.id })
        assertEquals(listOf(OperationType.RECEIPT, OperationType.CHECK_ITEM), session.allowedOperations)
        assertEquals("PRO", session.entitlements.licenseType)
        assertTrue(backend.auth(USER, "wrong", container.deviceCode).isFailure)
        // Once a file is in force, the demo login is refused.
        assertTrue(backend.auth("sklad", DemoMasterDataSource.DEMO_PASSWORD, container.deviceCode).isFailure)

        // getWarehouses returns every warehouse in the file (WH-A and WH-B), not only the one the
        // user may work in.
        assertEquals(2, backend.getWarehouses().getOrThrow().size)
        assertEquals(listOf("DOC-1"), backend.getDocuments(OperationType.RECEIPT, "WH-A").getOrThrow().map { it.id })
        // BOLT_BOX is a package barcode, so the lookup resolves it to its owning item IT-1.
        assertEquals("IT-1", backend.getItemByBarcode(BOLT_BOX, "WH-A").getOrThrow()?.id)
        // An unknown barcode yields a successful Result holding null, not a failure.
        assertNull(backend.getItemByBarcode("000", "WH-A").getOrThrow())

        // expiresInDays = -1 puts expiresAt one day before generatedAt, so the import is refused
        // with a message containing the word checked below.
        val expired = container.import(MasterDataFixture.json(expiresInDays = -1).toByteArray())
        assertTrue(expired.exceptionOrNull()!!.message!!.contains("устарела"))
        // The refused import leaves the previously imported file in force, so the fixture user
        // still logs in.
        assertTrue(container.backend.auth(USER, PASSWORD, container.deviceCode).isSuccess)
        // Input that is not JSON fails the import as a Result instead of throwing.
        assertTrue(container.import("{not json".toByteArray()).isFailure)
    }

    @Test
    fun sentOperationLeavesAJsonFileInTheOutbox() = runBlocking {
        container.import(MasterDataFixture.json().toByteArray()).getOrThrow()
        // The receipt carries 7 bolts plus the fixture's fixed 5 nuts against DOC-1.
        val result = container.backend.createOperation(MasterDataFixture.receipt("tx-epf-1", qty = 7.0)).getOrThrow()
        assertEquals(OperationStatus.CREATED, result.status)

        // The outbox sits under filesDir. orEmpty turns a missing directory into an empty array,
        // which then fails the count check.
        val files = File(app.filesDir, "outbox").listFiles().orEmpty()
        assertEquals(1, files.size)
        val epf = Json.decodeFromString(EpfOperationFile.serializer(), files[0].readText())
        // The organization comes from the imported file's metadata, and the device is the
        // container's device code, not the submission's DEV-1.
        assertEquals("ORG-TEST" to container.deviceCode, epf.metadata.organizationId to epf.metadata.deviceId)
        assertEquals("tx-epf-1" to "RECEIPT", epf.operation.transactionId to epf.operation.operation)
        // Lines keep the submission's order: 7 bolts, then 5 nuts.
        assertEquals(listOf("IT-1" to 7.0, "IT-2" to 5.0), epf.operation.items.map { it.itemId to it.qty })
    }
}
