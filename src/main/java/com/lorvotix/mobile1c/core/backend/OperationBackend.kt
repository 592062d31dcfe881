/*
 * Declares the suspend contract through which the app talks to an operations backend: sign-in,
 * reference lookups, document and item queries, submitting operations, handling discrepancies,
 * binding barcodes and managing users. Every method returns a Result, so callers see failures as
 * values rather than thrown exceptions. Methods without a body must be implemented. The rest
 * default to a failed Result holding an UnsupportedOperationException with a user-facing Russian
 * message, so an implementation overrides only the features it supports.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.model.Warehouse
import java.io.File

/**
 * Implementations supply the abstract methods. Callers should expect any defaulted method to fail
 * unless it is overridden.
 */
interface OperationBackend {
    suspend fun auth(login: String, password: String, deviceCode: String): Result<Session>

    suspend fun getEntitlements(): Result<Entitlements>

    suspend fun getWarehouses(): Result<List<Warehouse>>

    suspend fun getDocuments(
        operation: OperationType,
        warehouseId: String?,
    ): Result<List<BaseDocument>>

    /**
     * The success value is nullable, so a barcode with no match can come back as success carrying
     * null, apart from a failed call.
     */
    suspend fun getItemByBarcode(
        barcode: String,
        warehouseId: String?,
    ): Result<Item?>

    suspend fun searchItems(
        query: String,
        warehouseId: String?,
    ): Result<List<Item>>

    suspend fun createOperation(submission: OperationSubmission): Result<OperationResult>

    suspend fun getDiscrepancies(): Result<List<Discrepancy>>

    suspend fun resolveDiscrepancy(request: DiscrepancyResolution): Result<Unit>

    /**
     * Defaulted methods never reach a backend; they fail at once. Callers should handle this
     * failure as a normal outcome, not as an error.
     */
    suspend fun getReasons(): Result<List<Reason>> =
        Result.failure(UnsupportedOperationException("Причины доступны только в онлайн-режиме 1С"))

    suspend fun bindBarcode(
        itemId: String,
        barcode: String,
    ): Result<Unit>

    suspend fun getPartners(query: String = ""): Result<List<Partner>> =
        Result.failure(UnsupportedOperationException("Список контрагентов недоступен"))

    suspend fun getPriceTypes(): Result<List<PriceType>> =
        Result.failure(UnsupportedOperationException("Виды цен доступны только в онлайн-режиме 1С"))

    suspend fun getItemSeries(itemId: String): Result<List<ItemSeries>> =
        Result.failure(UnsupportedOperationException("Серии доступны только в онлайн-режиме 1С"))

    suspend fun createItem(request: CreateItemRequest): Result<CreatedItem> =
        Result.failure(UnsupportedOperationException("Создание товара доступно только в онлайн-режиме 1С"))

    suspend fun uploadPhoto(
        transactionId: String,
        photo: File,
        lineNumber: Int?,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("Загрузка фото доступна только в онлайн-режиме 1С"))

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("Смена пароля доступна только в онлайн-режиме 1С"))

    suspend fun getManagedUsers(): Result<List<ManagedUserDto>> =
        Result.failure(UnsupportedOperationException("Управление пользователями доступно только в онлайн-режиме 1С"))

    suspend fun saveManagedUser(request: SaveUserRequestDto): Result<ManagedUserDto> =
        Result.failure(UnsupportedOperationException("Управление пользователями недоступно"))

    suspend fun resetManagedPassword(
        login: String,
        temporaryPassword: String,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("Сброс пароля недоступен"))

    /**
     * The default body ignores limit and fails whatever value is passed, so the default of 30
     * matters only to overriding implementations.
     */
    suspend fun getItemMovements(
        itemId: String,
        limit: Int = 30,
    ): Result<List<ItemMovement>> =
        Result.failure(UnsupportedOperationException("История движений доступна только в онлайн-режиме 1С"))
}
