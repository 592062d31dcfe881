/*
 * Records a decision on one discrepancy: who made it, why, and an optional replacement item id.
 */
package com.lorvotix.mobile1c.core.backend

data class DiscrepancyResolution(
    val id: String,
    val type: String,
    val decision: String,
    val reason: String,
    val userId: String,
    val replacementItemId: String? = null,
)
