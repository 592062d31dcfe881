/*
 * Settings data for kotlinx.serialization; every field has a default, so absent keys decode as
 * null or an empty list.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class SettingsDto(
    val defaultWarehouseId: String? = null,
    val scannerProfiles: List<ScannerProfileDto> = emptyList(),
    val license: LicenseDto? = null,
    val features: OperationFeaturesDto? = null,
)
