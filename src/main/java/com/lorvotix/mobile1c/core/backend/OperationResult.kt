/*
 * Carries the outcome of one operation, with per-line results that default to an empty list.
 */
package com.lorvotix.mobile1c.core.backend

data class OperationResult(
    val transactionId: String,
    val alreadyProcessed: Boolean,
    val documentNumber: String?,
    val documentId: String?,
    val status: OperationStatus,
    val message: String?,
    val lineResults: List<LineResult> = emptyList(),
)
