/*
 * Item creation request without serialization; only name and barcode must be given.
 */
package com.lorvotix.mobile1c.core.backend

data class CreateItemRequest(
    val name: String,
    val barcode: String,
    val article: String = "",
    val warehouseId: String = "",
)
