package com.lorvotix.mobile1c.core.backend

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Режим EPF (файловый обмен): чтение — из мастер-данных (как офлайн-кэш, через [CacheReadBackend]),
 * проведение — файл обмена [EpfOperationFile] в JSON в папке outbox, откуда его забирает обработка 1С.
 */
class EpfFileBackend(
    masterData: MasterDataSource,
    private val outboxDir: File,
    private val deviceCode: String,
    private val organizationId: String,
) : OperationBackend by CacheReadBackend(masterData) {

    override suspend fun createOperation(submission: OperationSubmission): Result<OperationResult> = runCatching {
        outboxDir.mkdirs()
        val file = File(outboxDir, "${submission.operation.name.lowercase()}_${submission.transactionId}.json")
        val epf = submission.toEpfFile(deviceCode, organizationId)
        file.writeText(json.encodeToString(EpfOperationFile.serializer(), epf))
        OperationResult(
            transactionId = submission.transactionId,
            alreadyProcessed = false,
            documentNumber = null,
            documentId = null,
            status = OperationStatus.CREATED,
            message = "Файл обмена сохранён: ${file.name}",
        )
    }

    private companion object {
        val json = Json { prettyPrint = true; encodeDefaults = true }
    }
}
