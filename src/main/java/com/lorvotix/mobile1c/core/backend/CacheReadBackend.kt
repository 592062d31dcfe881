/*
 * Answers backend calls from the local master-data cache without any network round trip. Each read
 * method pulls the full cached list from the source and filters it in memory on every call, so
 * results always reflect the current cache. Login is a chain of checks on the cached user, and the
 * session it returns carries no token. Write and discrepancy methods return a failure without
 * touching the source.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.model.Warehouse

/**
 * Offline read-only backend: serves methods answerable from the [MasterDataSource] cache.
 * Auth is answered from the cached master user (offline login). All write/sync methods are
 * unsupported here.
 */
class CacheReadBackend(private val source: MasterDataSource) : OperationBackend {

    /**
     * Checks run in order: user exists, user is active, password matches; the first one that fails
     * supplies the error message.
     */
    override suspend fun auth(login: String, password: String, deviceCode: String): Result<Session> {
        val user: MasterUser = source.userByLogin(login)
            ?: return Result.failure(BackendException("Пользователь не найден в офлайн-кэше"))
        if (!user.isActive) return Result.failure(BackendException("Пользователь заблокирован"))
        if (!source.verifyCredentials(login, password)) return Result.failure(BackendException("Неверный пароль"))
        // An empty warehouse list means the user may use every cached warehouse; otherwise, for
        // example, ids [A] against cached warehouses A and B keep only A.
        val warehouses = if (user.warehouseIds.isEmpty()) source.warehouses()
        else source.warehouses().filter { it.id in user.warehouseIds }
        // The token is null because no server issued one, and canManageLicense comes from the user
        // rather than the cached entitlements.
        return Result.success(
            Session(
                user = user,
                token = null,
                warehouses = warehouses,
                operations = user.operations,
                entitlements = source.entitlements().copy(canManageLicense = user.canManageLicense),
            ),
        )
    }

    /**
     * The warehouse argument is ignored, so the lookup is the same for every warehouse.
     */
    override suspend fun getItemByBarcode(barcode: String, warehouseId: String?): Result<Item?> =
        Result.success(source.itemByBarcode(barcode))

    override suspend fun searchItems(query: String, warehouseId: String?): Result<List<Item>> {
        // The barcode test does not lowercase the barcode, and a blank query matches every item
        // because every string contains the empty string.
        val q = query.trim().lowercase()
        return Result.success(source.items().filter {
            it.name.lowercase().contains(q) || it.article.lowercase().contains(q) || it.barcode.contains(q)
        })
    }

    override suspend fun getWarehouses(): Result<List<Warehouse>> = Result.success(source.warehouses())

    /**
     * Documents with no warehouse match any request, and the rest need an exact match, so a null
     * warehouseId returns only unassigned documents.
     */
    override suspend fun getDocuments(operation: OperationType, warehouseId: String?): Result<List<BaseDocument>> =
        Result.success(source.documents().filter { it.operation == operation && (it.warehouseId.isNullOrBlank() || it.warehouseId == warehouseId) })

    override suspend fun getPartners(query: String): Result<List<Partner>> {
        val q = query.trim().lowercase()
        val partners = source.partners()
        // Without a cached partner directory the lookup needs a live connection
        if (partners.isEmpty()) return offlineOnly()
        // A blank query returns the whole directory, and either way at most the first 50 matches
        // are returned.
        val matched = if (q.isEmpty()) partners
        else partners.filter { it.name.lowercase().contains(q) || it.taxId.contains(q) }
        return Result.success(matched.take(50))
    }

    override suspend fun getEntitlements(): Result<Entitlements> = Result.success(source.entitlements())

    // --- Unsupported offline -----------------
    override suspend fun bindBarcode(itemId: String, barcode: String): Result<Unit> = offlineOnly()
    /**
     * These fail for any arguments and never call the source.
     */
    override suspend fun createOperation(submission: OperationSubmission): Result<OperationResult> = offlineOnly()
    override suspend fun getDiscrepancies(): Result<List<Discrepancy>> = offlineOnly()
    override suspend fun resolveDiscrepancy(request: DiscrepancyResolution): Result<Unit> = offlineOnly()

    /**
     * Every unsupported method fails with this no-connection (network-flagged) error.
     */
    private fun <T> offlineOnly(): Result<T> = Result.failure(BackendException("Недоступно без связи с 1С", isNetwork = true))
}
