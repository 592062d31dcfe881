/*
 * Serializable response holding one managed user; a missing success key decodes as false, while
 * user must be present.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ManagedUserResponseDto(
    val success: Boolean = false,
    val user: ManagedUserDto
)
