/*
 * Defines the Room row for table draft_operation: one draft operation keyed by transactionId,
 * holding warehouse, document, user and status data, with status and both timestamps stored as
 * plain strings.
 */
package com.lorvotix.mobile1c.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every column from documentNumber onward defaults to null, so a row can be built from only the
 * first eleven values.
 */
@Entity(tableName = "draft_operation")
data class DraftOperationEntity(
    @PrimaryKey val transactionId: String,
    val operation: String,
    val warehouseId: String,
    val warehouseFromId: String?,
    val warehouseToId: String?,
    val documentId: String?,
    val userId: String,
    val comment: String?,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val documentNumber: String? = null,
    val lastError: String? = null,
    val priceTypeId: String? = null,
    // Подтип операции; null — без подтипа.
    val subtype: String? = null,
    // Причина оприходования — id + отображаемое имя.
    val reasonId: String? = null,
    val reasonName: String? = null,
    // Контрагент.
    val partnerId: String? = null,
    val partnerName: String? = null,
    // Входящий документ основания — номер/дата/вид.
    val incomingNumber: String? = null,
    val incomingDate: String? = null,
    val incomingKind: String? = null
)
