/*
 * Decodes an entitlements payload and maps it to the domain Entitlements; every property has a
 * default, so absent JSON keys still decode.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.Entitlements
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementsResponseDto(
    val success: Boolean = false,
    val licenseType: String = "START",
    val activeModules: List<String> = emptyList(),
    val availableModules: List<AvailableModuleDto> = emptyList(),
    val features: OperationFeaturesDto? = null
) {
    fun toDomain(): Entitlements {
        return Entitlements(
            licenseType = licenseType,
            activeModules = activeModules,
            availableModules = availableModules.map { it.toDomain() },
            features = features?.toDomain() ?: OperationFeaturesDto().toDomain()
        )
    }
}
