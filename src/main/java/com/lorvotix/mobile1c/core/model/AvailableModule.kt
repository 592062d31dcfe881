package com.lorvotix.mobile1c.core.model

/**
 * By default a module needs LorvoTix, no hardware and has no upgrade link.
 */
data class AvailableModule(
    val code: String,
    val name: String,
    val status: String,
    val requiresLorvoTix: Boolean = true,
    val requiresHardware: Boolean = false,
    val upgradeUrl: String? = null
)
