/*
 * Holds a server URL plus optional database, warehouse, scanner, update, support and license
 * settings as one kotlinx-serializable record.
 */
package com.lorvotix.mobile1c.core.config

import kotlinx.serialization.Serializable

/**
 * When decoding, only serverUrl must be present; a missing version becomes 1 and other missing
 * fields become null.
 */
@Serializable
data class ConnectionQrPayload(
    val version: Int = 1,
    val serverUrl: String,
    val database: String? = null,
    val warehouseId: String? = null,
    val warehouseName: String? = null,
    val scannerProfile: String? = null,
    val updateManifestUrl: String? = null,
    val supportReportUrl: String? = null,
    val updateChannel: String? = null,
    val licenseApiUrl: String? = null,
)
