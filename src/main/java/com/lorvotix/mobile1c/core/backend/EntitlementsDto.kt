package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * DTO for entitlements.
 */
@Serializable
data class EntitlementsDto(
    val licenseType: String = "START",
    val activeModules: List<String> = emptyList(),
    val expiresAt: String? = null
)
