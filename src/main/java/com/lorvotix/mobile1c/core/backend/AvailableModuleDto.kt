package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.AvailableModule
import kotlinx.serialization.Serializable

/**
 * Missing status, requiresLorvoTix, requiresHardware or upgradeUrl keys decode to their defaults,
 * so a module without status reads as locked.
 */
@Serializable
data class AvailableModuleDto(
    val code: String,
    val name: String,
    val status: String = "locked",
    val requiresLorvoTix: Boolean = true,
    val requiresHardware: Boolean = false,
    val upgradeUrl: String? = null,
) {
    fun toDomain(): AvailableModule = AvailableModule(
        code = code,
        name = name,
        status = status,
        requiresLorvoTix = requiresLorvoTix,
        requiresHardware = requiresHardware,
        upgradeUrl = upgradeUrl,
    )
}
