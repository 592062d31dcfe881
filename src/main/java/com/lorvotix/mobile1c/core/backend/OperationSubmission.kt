package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType

/**
 * Операция к отправке: шапка документа, строки и фото.
 * Поля, которые нужны не всем операциям, по умолчанию `null`.
 */
data class OperationSubmission(
    val transactionId: String,
    val operation: OperationType,
    val warehouseId: String,
    val warehouseFromId: String? = null,
    val warehouseToId: String? = null,
    val documentId: String? = null,
    val userId: String,
    val deviceId: String,
    val comment: String? = null,
    val createdAt: String,
    val lines: List<OperationLine>,
    val priceTypeId: String? = null,
    val returnKind: String? = null,
    val reasonId: String? = null,
    val partnerId: String? = null,
    val incomingNumber: String? = null,
    val incomingDate: String? = null,
    val incomingKind: IncomingKind? = null,
    val photos: List<PhotoRef> = emptyList(),
)
