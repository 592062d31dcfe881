/*
 * Serializable request pairing a login with a temporary password; neither field has a default.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class ResetPasswordRequestDto(
    val login: String,
    val temporaryPassword: String,
)
