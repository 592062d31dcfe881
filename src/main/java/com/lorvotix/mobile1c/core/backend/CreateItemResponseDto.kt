/*
 * Decodes an item-creation reply with kotlinx.serialization; the defaults make absent fields read
 * as false or null.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateItemResponseDto(
    val success: Boolean = false,
    val alreadyExisted: Boolean = false,
    val item: WireItemDto? = null,
)
