/*
 * Decoded license data; missing keys yield a START license, no active modules and no expiry.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class LicenseDto(
    val licenseType: String = "START",
    val activeModules: List<String> = emptyList(),
    val expiresAt: String? = null,
)
