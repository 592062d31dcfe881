package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, number, date or operation; other missing fields become null, and
 * items becomes an empty list.
 */
@Serializable
data class BaseDocument(
    val id: String,
    val number: String,
    val date: String,
    val operation: OperationType,
    val warehouseId: String? = null,
    val partner: String? = null,
    val comment: String? = null,
    val items: List<DocumentLine> = emptyList(),
    /**
     * Имя назначенного исполнителя.
     * null = ещё не назначен.
     */
    val assignedTo: String? = null,
    /**
     * Срок выполнения. null = не задан.
     */
    val dueDate: String? = null,
    /**
     * Маркер версии данных документа (DataVersion).
     * null = не задан.
     */
    val dataVersion: String? = null,
)
