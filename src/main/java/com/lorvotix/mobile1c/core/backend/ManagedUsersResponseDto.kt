/*
 * Serializable list of managed users; a missing success key decodes as false and a missing users
 * key as an empty list.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ManagedUsersResponseDto(
    val success: Boolean = false,
    val users: List<ManagedUserDto> = emptyList()
)
