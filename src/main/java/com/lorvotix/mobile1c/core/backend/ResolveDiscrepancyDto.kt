/*
 * Serializable record of one decision that resolves a discrepancy.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * replacementItemId may be omitted when constructing or decoding; it then defaults to null.
 */
@Serializable
data class ResolveDiscrepancyDto(
    val id: String,
    val type: String,
    val decision: String,
    val reason: String,
    val userId: String,
    val replacementItemId: String? = null
)
