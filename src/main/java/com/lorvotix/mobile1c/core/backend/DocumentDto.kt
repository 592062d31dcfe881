/*
 * Decodes a backend document payload and converts it, lines included, into the domain
 * BaseDocument.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.OperationType
import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so JSON missing those keys still decodes.
 */
@Serializable
data class DocumentDto(
    val id: String,
    val number: String = "",
    val date: String = "",
    val warehouseId: String? = null,
    val partner: String? = null,
    val comment: String? = null,
    val items: List<DocumentLineDto> = emptyList(),
    val assignedTo: String? = null,
    val dueDate: String? = null,
    val dataVersion: String? = null,
) {
    fun toDomain(operation: OperationType) = BaseDocument(
        id = id,
        number = number,
        date = date,
        operation = operation,
        warehouseId = warehouseId,
        partner = partner,
        comment = comment,
        items = items.map { it.toDomain() },
        assignedTo = assignedTo,
        dueDate = dueDate,
        dataVersion = dataVersion,
    )
}
