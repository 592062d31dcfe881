/*
 * Decodes the backend's reply to an operation-create request and turns it into the domain
 * OperationResult.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Every field but transactionId has a default, so a reply without transactionId fails to decode,
 * and an absent status reads as "error".
 */
@Serializable
internal data class OperationCreateResponseDto(
    val success: Boolean = false,
    val transactionId: String,
    val alreadyProcessed: Boolean = false,
    val documentNumber: String? = null,
    val documentId: String? = null,
    val status: String = "error",
    val message: String? = null,
    val error: String? = null,
    val lineResults: List<LineResultDto> = emptyList(),
) {
    /**
     * The success flag is not carried over, and a null message falls back to the error text.
     */
    fun toDomain(): OperationResult =
        OperationResult(
            transactionId = transactionId,
            alreadyProcessed = alreadyProcessed,
            documentNumber = documentNumber,
            documentId = documentId,
            status = operationStatus(status),
            message = message ?: error,
            lineResults = lineResults.map { it.toDomain() },
        )
}
