/*
 * Serializable reasons response; absent fields decode to false and an empty list.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class ReasonsResponseDto(
    val success: Boolean = false,
    val reasons: List<ReasonDto> = emptyList(),
)
