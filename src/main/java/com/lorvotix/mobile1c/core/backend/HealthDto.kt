package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Defaults let partial replies decode; a missing success field reads as false.
 */
@Serializable
data class HealthDto(
    val success: Boolean = false,
    val service: String = "",
    val version: String = "",
    val serverTime: String = "",
    val database: String? = null,
    val apiVersion: Int? = null,
    /** Минимально допустимая версия приложения для работы с этим backend. */
    val minAppVersion: String? = null,
)
