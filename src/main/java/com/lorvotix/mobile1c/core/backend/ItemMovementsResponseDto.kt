/*
 * Serializable movement-list reply; missing success reads false, missing movements empty.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ItemMovementsResponseDto(
    val success: Boolean = false,
    val movements: List<ItemMovementDto> = emptyList(),
)
