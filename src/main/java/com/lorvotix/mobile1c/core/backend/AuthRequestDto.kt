/*
 * Holds login credentials plus device details as a kotlinx-serializable payload; device name and
 * app version default to empty.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthRequestDto(
    val login: String,
    val password: String,
    val deviceId: String,
    val deviceName: String = "",
    val appVersion: String = "",
)
