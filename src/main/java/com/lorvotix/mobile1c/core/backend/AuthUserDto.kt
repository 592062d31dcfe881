/*
 * Carries a user's id, name, role and two permission flags as a kotlinx.serialization model.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.TsdRole
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any omitted field defaults to an empty name, VIEWER, or
 * false.
 */
@Serializable
data class AuthUserDto(
    val id: String,
    val name: String = "",
    val role: TsdRole = TsdRole.VIEWER,
    val canManageSettings: Boolean = false,
    val canManageLicense: Boolean = false,
)
