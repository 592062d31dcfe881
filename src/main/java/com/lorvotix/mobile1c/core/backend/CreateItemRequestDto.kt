/*
 * Serializable counterpart of CreateItemRequest with the same fields and defaults, for
 * kotlinx.serialization.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class CreateItemRequestDto(
    val name: String,
    val barcode: String,
    val article: String = "",
    val warehouseId: String = "",
)
