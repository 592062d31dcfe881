/*
 * Describes one serializable operation record with required transaction, operation, warehouse and
 * user ids, optional transfer, document, partner, return and incoming-document fields, and a list
 * of items.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; fields defaulting to null may be missing from
 * decoded input, while transactionId, operation, warehouseId, userId and items must be present.
 */
@Serializable
data class EpfOperation(
    val transactionId: String,
    val operation: String,
    val warehouseId: String,
    val warehouseFromId: String? = null,
    val warehouseToId: String? = null,
    val documentId: String? = null,
    val userId: String,
    val comment: String? = null,
    val priceTypeId: String? = null,
    val returnKind: String? = null,
    val reasonId: String? = null,
    val partnerId: String? = null,
    val incomingNumber: String? = null,
    val incomingDate: String? = null,
    val incomingKind: String? = null,
    val items: List<EpfItem>
)
