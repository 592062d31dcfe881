package com.lorvotix.mobile1c.core.data.repo

import com.lorvotix.mobile1c.core.backend.IncomingKind
import com.lorvotix.mobile1c.core.backend.OperationLine
import com.lorvotix.mobile1c.core.backend.OperationSubmission
import com.lorvotix.mobile1c.core.backend.PhotoRef
import com.lorvotix.mobile1c.core.data.db.DraftDao
import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.data.db.DraftOperationEntity
import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity
import com.lorvotix.mobile1c.core.data.db.DraftStatus
import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MarkingSystem
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.util.newTransactionId
import com.lorvotix.mobile1c.core.util.nowUtcIso
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * Репозиторий черновиков документов (статусы: Draft → ReadyToSend → Sending → Accepted/Error).
 */
class DraftRepository(private val dao: DraftDao) {

    // ── жизненный цикл ─────────────────────────────────────────────────────────
    suspend fun createDraft(operation: OperationType, sourceWarehouseId: String, userId: String,
                            warehouseFromId: String? = null, destinationWarehouseId: String? = null,
                            documentId: String? = null, documentPlan: List<DocumentLine> = emptyList(),
                            priceTypeId: String? = null, returnKind: String? = null, reasonId: String? = null,
                            reasonName: String? = null, partnerId: String? = null, partnerName: String? = null,
                            incomingNumber: String? = null, incomingDate: String? = null,
                            incomingKind: String? = null): String {
        val now = nowUtcIso()
        val tx = newTransactionId()
        // createdAt and updatedAt start equal; the status is stored as the plain string "DRAFT".
        dao.upsertOperation(DraftOperationEntity(tx, operation.name, sourceWarehouseId, warehouseFromId, destinationWarehouseId,
            documentId, userId, null, "DRAFT", now, now, null, null,
            priceTypeId, returnKind, reasonId, reasonName, partnerId, partnerName, incomingNumber, incomingDate, incomingKind))
        // Here each plan line becomes its own row with qty 0, with no summing per item as in
        // refreshPlan.
        documentPlan.forEach { p ->
            dao.insertLine(DraftLineEntity(lineId = p.lineId, itemId = p.itemId, barcode = p.barcode, name = p.name,
                qty = 0.0, qtyPlan = p.qtyPlan, unitId = p.unitId, unitName = p.unit, packageBarcode = null,
                coefficient = 1.0, markingSystem = p.markingSystem?.name, markingCodesRaw = null, stockOnWarehouse = null,
                transactionId = tx))
        }
        return tx
    }

    fun observeLines(txId: String): Flow<List<DraftLineEntity>> = dao.observeLines(txId)

    suspend fun getOperation(txId: String): DraftOperationEntity? = dao.getOperation(txId)

    /** Черновики, ожидающие отправки. */
    suspend fun pendingOperations(): List<DraftOperationEntity> = dao.getPendingOperations()

    /** Операции, которые можно отправить повторно. */
    suspend fun retryableOperations(): List<DraftOperationEntity> = dao.getRetryableOperations()

    // ── позиции ────────────────────────────────────────────────────────────────
    /**
     * Подтягивает свежий план сервера в строки черновика ПО КОЛИЧЕСТВУ, не теряя факт.
     * Для каждой позиции плана находим строку с тем же `itemId` и ставим её `qtyPlan`;
     * отсутствующие позиции добавляем строками с `qty=0`. Возвращает, сколько строк обновлено/добавлено.
     */
    suspend fun refreshPlan(txId: String, planLines: List<DocumentLine>): Int {
        val existing = dao.getLines(txId)
        // Группируем план по itemId: одна позиция может дать несколько строк плана → берём СУММУ плана.
        val qtyByItem = planLines.groupBy { it.itemId }.mapValues { (_, g) -> g.sumOf { it.qtyPlan } }
        var changed = 0
        // Rows whose itemId is absent from the new plan get a null target, so their old plan is
        // cleared while their counted qty stays.
        val touched = LinkedHashSet<String?>()
        existing.forEach { e ->
            // План позиции получает только первая строка с этим itemId, повторные строки — null.
            val target = if (e.itemId in touched) null else qtyByItem[e.itemId]
            touched += e.itemId
            // Only rows whose plan really changes are written and counted, so an unchanged plan
            // returns 0 and leaves updatedAt alone.
            if (target != e.qtyPlan) { dao.updateLineQtyPlan(e.id, target); changed++ }
        }
        // Позиции плана, которых ещё нет в черновике, добавляем со 0 кол-вом.
        planLines.forEach { p ->
            if (p.itemId !in touched) {
                dao.insertLine(DraftLineEntity(lineId = p.lineId, itemId = p.itemId, barcode = p.barcode, name = p.name,
                    qty = 0.0, qtyPlan = qtyByItem[p.itemId], unitId = p.unitId, unitName = p.unit,
                    packageBarcode = null, coefficient = 1.0, markingSystem = p.markingSystem?.name,
                    markingCodesRaw = null, transactionId = txId))
                // Marking the item as touched keeps a plan with repeated itemIds from inserting
                // more than one row; that row takes the first plan line's lineId and the summed
                // plan.
                touched += p.itemId; changed++
            }
        }
        // updatedAt is bumped only when something changed.
        if (changed > 0) touch(txId)
        return changed
    }

    /**
     * Учёт сканирования по ШТРИХКОДУ. Количество строки растёт на коэффициент упаковки
     * найденного штрихкода (1 для базового штрихкода).
     *
     * С кодом маркировки скан отклоняется ([DuplicateMarkingCodeException]), если этот код уже
     * сохранён в черновике; иначе код дописывается в `markingCodesRaw` строки.
     *
     * Идентичность строки — (item, series). Обычное сканирование матчится на `seriesId=null`.
     *
     * Возвращает [ScanOutcome]: новое количество строки и её план.
     */
    @Throws(DuplicateMarkingCodeException::class)
    suspend fun addScan(txId: String, item: Item, scannedBarcode: String?,
                        markingCode: String? = null, seriesId: String? = null,
                        seriesNumber: String? = null): ScanOutcome {
        // Without a matching package barcode the step is 1. A box barcode with coefficient 12 adds
        // 12 to qty.
        val pkg = scannedBarcode?.let { item.packageByBarcode(it) }
        val coef = pkg?.coefficient ?: 1.0
        val lines = dao.getLines(txId)
        val stock = item.stockOn(dao.getOperation(txId)?.warehouseId ?: "")
        // С маркировкой отклоняем скан, если этот код уже есть в любой строке черновика.
        if (markingCode != null) {
            // The check covers only rows of this draft and compares whole lines exactly.
            val duplicate = lines.any { existingLine -> existingLine.markingCodesRaw?.lineSequence()?.any { it == markingCode } == true }
            if (duplicate) throw DuplicateMarkingCodeException()
        }
        // Строку ищем по паре (item, series), а не только по itemId.
        val line = lines.firstOrNull { it.itemId == item.id && it.seriesId == seriesId }
        return if (line == null) {
            // Для скана с кодом маркировки система по умолчанию INTERNAL, иначе — как у товара.
            val markingSystemName = if (markingCode != null)
                (item.markingSystem ?: MarkingSystem.INTERNAL).name
            else item.markingSystem?.name
            // A scanned row has no server lineId and no plan.
            dao.insertLine(DraftLineEntity(lineId = null, itemId = item.id, barcode = item.barcode, name = item.name,
                qty = coef, qtyPlan = null, coefficient = coef, packageBarcode = pkg?.barcode,
                unitId = item.unitId, unitName = item.unit, markingSystem = markingSystemName,
                markingCodesRaw = markingCode, stockOnWarehouse = stock,
                seriesId = seriesId, seriesNumber = seriesNumber, transactionId = txId))
            ScanOutcome(coef, null).also { touch(txId) }
        } else if (markingCode != null) {
            // `qty` строки растёт на coef, код дописывается в `markingCodesRaw` через перевод строки.
            val newQty = line.qty + coef
            // A blank previous value is dropped so the list never starts with an empty line: "A"
            // plus "B" gives "A\nB".
            val nextCodes = listOfNotNull(line.markingCodesRaw?.takeIf { it.isNotBlank() }, markingCode)
                .joinToString(separator = "\n")
            dao.updateMarkedLine(line.id, newQty, nextCodes, stock)
            // The last scan's coefficient becomes the row's step for decreaseLastScan.
            dao.updateLineCoefficient(line.id, coef)
            ScanOutcome(newQty, line.qtyPlan).also { touch(txId) }
        } else {
            val newQty = line.qty + coef
            // Обновляем количество и остаток на складе.
            dao.updateLineQty(line.id, newQty, stock)
            // Коэффициент строки — коэффициент последнего скана.
            dao.updateLineCoefficient(line.id, coef)
            ScanOutcome(newQty, line.qtyPlan).also { touch(txId) }
        }
    }

    // ── фото документа/позиции ─────────────────────────────────────────────────
    fun observePhotos(txId: String): Flow<List<DraftPhotoEntity>> = dao.observePhotos(txId)

    suspend fun addPhoto(txId: String, path: String, lineId: Long? = null) {
        dao.insertPhoto(DraftPhotoEntity(transactionId = txId, path = path, lineId = lineId, createdAt = nowUtcIso()))
        touch(txId)
    }

    /**
     * Удаляет фото: файл с диска + строку БД. Ошибки удаления файла игнорируются
     * (строку из БД убираем в любом случае).
     */
    suspend fun deletePhoto(txId: String, photoId: Long) {
        dao.getPhotos(txId).firstOrNull { it.id == photoId }?.let {
            // Errors from deleting the file are swallowed, so the database row is still removed
            // below.
            runCatching { File(it.path).delete() }
        }
        dao.deletePhoto(photoId)
        touch(txId)
    }

    /**
     * Удаляет черновик целиком — операцию + все его позиции + фото (и файлы фото с диска, как [deletePhoto]).
     */
    suspend fun deleteDraft(txId: String) {
        // Files are removed first because their paths are read from the photo rows deleted next.
        dao.getPhotos(txId).forEach { runCatching { File(it.path).delete() } }
        dao.deletePhotos(txId)
        dao.deleteLines(txId)
        dao.deleteOperation(txId)
    }

    suspend fun setComment(txId: String, comment: String?) {
        // A missing operation makes this a silent no-op.
        val op = dao.getOperation(txId) ?: return
        dao.updateOperation(op.copy(comment = comment, updatedAt = nowUtcIso()))
    }

    // ── позиции (правка вручную) ───────────────────────────────
    suspend fun setLineQty(txId: String, lineId: Long, qty: Double) {
        // Количество ≤ 0 удаляет позицию.
        if (qty <= 0) dao.deleteLine(lineId) else dao.updateLineQty(lineId, qty)
        touch(txId)
    }

    /**
     * Цена позиции товара: обновляет существующую строку или добавляет новую с количеством 1.
     */
    suspend fun setItemPrice(txId: String, item: Item, scannedBarcode: String?, price: Double) {
        val lines = dao.getLines(txId)
        // Matches by itemId only, ignoring series; the first such row gets the price.
        val line = lines.firstOrNull { it.itemId == item.id }
        if (line == null) {
            // A blank item barcode falls back to the scanned one.
            val fallbackBarcode = item.barcode.takeIf { it.isNotBlank() } ?: scannedBarcode.orEmpty()
            dao.insertLine(DraftLineEntity(lineId = null, itemId = item.id, barcode = fallbackBarcode, name = item.name,
                qty = 1.0, qtyPlan = null, unitId = item.unitId, unitName = item.unit, packageBarcode = null,
                coefficient = 1.0, markingSystem = null, markingCodesRaw = null, stockOnWarehouse = null,
                price = price, transactionId = txId))
        } else {
            dao.updateLinePrice(line.id, price)
        }
        touch(txId)
    }

    suspend fun updateLinePrice(txId: String, lineId: Long, price: Double) {
        dao.updateLinePrice(lineId, price); touch(txId)
    }

    /** Комментарий к строке. Пусто → null. */
    suspend fun setLineComment(txId: String, lineId: Long, comment: String?) {
        // A comment of only whitespace is stored as null.
        dao.updateLineComment(lineId, comment?.trim()?.takeIf { it.isNotEmpty() }); touch(txId)
    }

    suspend fun deleteLine(txId: String, lineId: Long) {
        dao.deleteLine(lineId); touch(txId)
    }

    /**
     * Отменяет последний скан: берёт самую позднюю позицию с положительным количеством и уменьшает
     * его на шаг коэффициента (не меньше 1). Если это была последняя единица позиции без плана —
     * удаляет её. Возвращает название позиции (для тоста) или `null`, если уменьшать нечего.
     */
    suspend fun decreaseLastScan(txId: String): String? {
        // Which row is latest depends on the order the DAO returns lines in; rows already at 0 are
        // skipped.
        val line = dao.getLines(txId).lastOrNull { it.qty > 0 } ?: return null
        // A fractional coefficient still steps by 1. A box row with qty 12 and coefficient 12
        // drops to 0, and qty 5 with coefficient 12 also ends at 0.
        val step = line.coefficient.coerceAtLeast(1.0)
        // Строка с кодами маркировки: `qty` уменьшается на step, из списка кодов убирается последний.
        val codes = line.markingCodesRaw?.lineSequence()?.filter { it.isNotEmpty() }?.toMutableList()
        val newQty = (line.qty - step).coerceAtLeast(0.0)
        when {
            // A marked row loses its last code; at qty 0 it is kept only when it has a plan.
            !codes.isNullOrEmpty() && (newQty > 0.0 || line.qtyPlan != null) -> {
                codes.removeAt(codes.lastIndex)
                dao.updateMarkedLine(line.id, newQty, codes.joinToString("\n"))
            }
            // Строка без кодов, как и маркированная: 0 и не плановая → удалить; иначе `qty` −step.
            newQty == 0.0 && line.qtyPlan == null -> dao.deleteLine(line.id)
            else -> dao.updateLineQty(line.id, newQty)
        }
        touch(txId)
        return line.name
    }

    // ── документ → ReadyToSend / Sending / Accepted / Error ─────────────────────
    suspend fun markReadyToSend(txId: String) = setStatus(txId, DraftStatus.READY)
    suspend fun markSending(txId: String) = setStatus(txId, DraftStatus.SENDING)
    suspend fun markAccepted(txId: String, documentNumber: String?) {
        val op = dao.getOperation(txId) ?: return
        // Acceptance clears any earlier error. markError below keeps documentNumber.
        dao.updateOperation(op.copy(status = "ACCEPTED", updatedAt = nowUtcIso(), documentNumber = documentNumber, lastError = null))
    }
    suspend fun markError(txId: String, error: String?) {
        val op = dao.getOperation(txId) ?: return
        dao.updateOperation(op.copy(status = "ERROR", updatedAt = nowUtcIso(), lastError = error))
    }

    private suspend fun setStatus(txId: String, status: DraftStatus) {
        val op = dao.getOperation(txId) ?: return
        // Every status set here clears the error text.
        dao.updateOperation(op.copy(status = status.name, updatedAt = nowUtcIso(), lastError = null))
    }

    /** Снимок документа для отправки (из Room). null, если документа нет. */
    suspend fun toSubmission(txId: String, deviceId: String): OperationSubmission? {
        val op = dao.getOperation(txId) ?: return null
        val lines = dao.getLines(txId)
        // Индекс строки (1-based) → привязка фото к позиции.
        val lineIndex = lines.mapIndexed { index, line -> line.id to (index + 1) }.toMap()
        val photos = dao.getPhotos(txId).map { PhotoRef(it.path, it.lineId?.let { id -> lineIndex[id] }) }
        return OperationSubmission(
            transactionId = op.transactionId, operation = OperationType.valueOf(op.operation),
            warehouseId = op.warehouseId, warehouseFromId = op.warehouseFromId, warehouseToId = op.warehouseToId,
            documentId = op.documentId, userId = op.userId, deviceId = deviceId,
            comment = op.comment, createdAt = op.createdAt,
            lines = lines.map { line ->
                OperationLine(lineId = line.lineId, itemId = line.itemId, barcode = line.barcode, qty = line.qty, unitId = line.unitId,
                    unitName = line.unitName, packageBarcode = line.packageBarcode, coefficient = line.coefficient,
                    markingSystem = line.markingSystem?.let { name -> runCatching { MarkingSystem.valueOf(name) }.getOrNull() },
                    markingCodes = line.markingCodesRaw?.split('\n')?.filter { it.isNotBlank() }.orEmpty(),
                    price = line.price,
                    series = line.seriesId,
                    comment = line.comment,
                )
            },
            priceTypeId = op.priceTypeId,
            returnKind = op.subtype,
            reasonId = op.reasonId,
            partnerId = op.partnerId,
            incomingNumber = op.incomingNumber, incomingDate = op.incomingDate,
            incomingKind = op.incomingKind?.let { name -> runCatching { IncomingKind.valueOf(name) }.getOrNull() },
            photos = photos,
        )
    }

    /**
     * Only updatedAt changes. It does nothing if the operation is gone.
     */
    private suspend fun touch(txId: String) {
        val op = dao.getOperation(txId) ?: return
        dao.updateOperation(op.copy(updatedAt = nowUtcIso()))
    }
}
