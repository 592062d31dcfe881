/*
 * Carries one scanner profile as plain serializable data, with a required code, name and mode.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoded input leave out the three intent-related fields.
 */
@Serializable
data class ScannerProfileDto(
    val code: String,
    val name: String,
    val mode: String,
    val intentAction: String? = null,
    val intentCategory: String? = null,
    val barcodeExtra: String? = null,
)
