/*
 * Serializable reply with a success flag and an optional WireItemDto; absent fields decode as
 * false and null.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ItemByBarcodeResponseDto(
    val success: Boolean = false,
    val item: WireItemDto? = null,
)
