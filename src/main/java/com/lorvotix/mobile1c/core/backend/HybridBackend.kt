package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.model.Warehouse
import java.io.File

/**
 * Гибрид на уровне отдельных операций: интерактивные операции (авторизация, штрихкод, поиск,
 * списки) сначала идут в Direct; провал из-за недоступности узла (сетевые ошибки) переключает
 * именно эту операцию на резервный бэкенд из localProvider, если он есть. Прочие ошибки Direct
 * сохраняются и резервным бэкендом не подменяются. Если резервный бэкенд тоже не справился,
 * возвращается исходная ошибка Direct.
 *
 * Переключение — per-операция, без sticky-флага: следующая команда снова начинается с Direct.
 * Загрузка фото и остальные операции идут только в Direct.
 */
class HybridBackend(
    private val direct: OperationBackend,
    private val localProvider: () -> OperationBackend?
) : OperationBackend {

    /**
     * Whatever the backup returns on failure is discarded, so on every failure path the caller
     * sees Direct's error, never the backup's.
     */
    private suspend fun <T> withFallback(
        primary: suspend () -> Result<T>,
        fallback: suspend (OperationBackend) -> Result<T>
    ): Result<T> {
        val first = primary()
        // A success, or a failure that is not a BackendException, is returned unchanged, so only
        // BackendException can trigger the backup.
        val ex = first.exceptionOrNull() as? BackendException ?: return first
        if (!ex.isNetwork) return first // не сетевая ошибка Direct — в резервный не уходим
        // localProvider is called again on every network failure and never cached, so whether a
        // backup exists is decided per call. Null means the Direct error is returned.
        val backup = localProvider() ?: return first
        // The backup runs only after Direct has finished and failed, so one operation takes up to
        // two full round trips.
        val second = fallback(backup)
        // резервный тоже не ответил — возвращаем исходную ошибку Direct
        return if (second.isSuccess) second else first
    }

    /**
     * A Session from the backup is returned as is, while the next call still starts at Direct.
     */
    override suspend fun auth(login: String, password: String, deviceCode: String): Result<Session> =
        withFallback(
            { direct.auth(login, password, deviceCode) },
            { it.auth(login, password, deviceCode) }
        )

    override suspend fun getItemByBarcode(barcode: String, warehouseId: String?): Result<Item?> =
        withFallback(
            { direct.getItemByBarcode(barcode, warehouseId) },
            { it.getItemByBarcode(barcode, warehouseId) }
        )

    override suspend fun searchItems(query: String, warehouseId: String?): Result<List<Item>> =
        withFallback(
            { direct.searchItems(query, warehouseId) },
            { it.searchItems(query, warehouseId) }
        )

    override suspend fun getWarehouses(): Result<List<Warehouse>> =
        withFallback({ direct.getWarehouses() }, { it.getWarehouses() })

    override suspend fun getDocuments(
        operation: OperationType,
        warehouseId: String?
    ): Result<List<BaseDocument>> =
        withFallback(
            { direct.getDocuments(operation, warehouseId) },
            { it.getDocuments(operation, warehouseId) }
        )

    override suspend fun getEntitlements(): Result<Entitlements> =
        withFallback({ direct.getEntitlements() }, { it.getEntitlements() })

    override suspend fun getPartners(query: String): Result<List<Partner>> =
        withFallback({ direct.getPartners(query) }, { it.getPartners(query) })

    // Фото — файловый трафик, остаётся на Direct.
    override suspend fun uploadPhoto(transactionId: String, photo: File, lineNumber: Int?): Result<Unit> =
        direct.uploadPhoto(transactionId, photo, lineNumber)

    // Остальное делегирует Direct напрямую.
    override suspend fun getItemMovements(itemId: String, limit: Int) = direct.getItemMovements(itemId, limit)
    override suspend fun bindBarcode(itemId: String, barcode: String) = direct.bindBarcode(itemId, barcode)
    override suspend fun createItem(request: CreateItemRequest) = direct.createItem(request)
    /**
     * Writes such as this one never reach the backup, so a network failure here goes straight to
     * the caller.
     */
    override suspend fun createOperation(submission: OperationSubmission) = direct.createOperation(submission)
    override suspend fun getReasons() = direct.getReasons()
    override suspend fun changePassword(currentPassword: String, newPassword: String) =
        direct.changePassword(currentPassword, newPassword)
    override suspend fun getManagedUsers() = direct.getManagedUsers()
    override suspend fun saveManagedUser(request: SaveUserRequestDto) = direct.saveManagedUser(request)
    override suspend fun resetManagedPassword(login: String, temporaryPassword: String) =
        direct.resetManagedPassword(login, temporaryPassword)
    override suspend fun getPriceTypes() = direct.getPriceTypes()
    override suspend fun getItemSeries(itemId: String) = direct.getItemSeries(itemId)
    override suspend fun getDiscrepancies() = direct.getDiscrepancies()
    override suspend fun resolveDiscrepancy(request: DiscrepancyResolution) = direct.resolveDiscrepancy(request)
}
