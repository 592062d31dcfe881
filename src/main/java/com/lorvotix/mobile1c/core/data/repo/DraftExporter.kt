/*
 * Writes every pending draft operation to its own pretty-printed EPF JSON file in
 * export/<timestamp>, under the app's external files folder or, when that is unavailable, its
 * internal files folder. Each operation goes through DraftRepository.toSubmission and then
 * toEpfFile with the device and organization codes. The work runs on the IO dispatcher.
 */
package com.lorvotix.mobile1c.core.data.repo

import android.content.Context
import com.lorvotix.mobile1c.core.backend.EpfOperationFile
import com.lorvotix.mobile1c.core.backend.toEpfFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Выгружает неотправленные операции ([DraftRepository.pendingOperations]) файлами обмена EPF,
 * по файлу на операцию, в папку `export/<timestamp>` внешних файлов приложения.
 */
class DraftExporter(
    private val repo: DraftRepository,
    private val context: Context,
    private val deviceCode: String,
    private val organizationId: String,
) {
    private val json = Json { prettyPrint = true }

    suspend fun exportPending(timestamp: Long): ExportResult = withContext(Dispatchers.IO) {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "export/$timestamp")
        var count = 0
        // Operations whose submission can't be built are skipped and not counted.
        repo.pendingOperations().forEach { op ->
            val file = repo.toSubmission(op.transactionId, deviceCode)?.toEpfFile(deviceCode, organizationId)
                ?: return@forEach
            // The folder is created only once a file is ready, so an export with nothing to write
            // leaves no empty folder, but its path is still returned.
            dir.mkdirs()
            // Files are named after the operation and its transaction id, for example
            // <operation>_<uuid>.epf.
            File(dir, "${op.operation}_${op.transactionId}.epf").writeText(
                json.encodeToString(EpfOperationFile.serializer(), file)
            )
            count++
        }
        ExportResult(count, dir.absolutePath)
    }
}
