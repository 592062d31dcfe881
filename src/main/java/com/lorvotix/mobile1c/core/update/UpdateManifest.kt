/*
 * Holds app update metadata that kotlinx.serialization converts to and from a serialized form such
 * as JSON.
 */
package com.lorvotix.mobile1c.core.update

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes; an empty object yields
 * success and hasUpdate true with no version or URL.
 */
@Serializable
data class UpdateManifest(
    val success: Boolean = true,
    val hasUpdate: Boolean = true,
    val appId: String = "mobile-warehouse-1c",
    val version: String? = null,
    val versionCode: Int? = null,
    val required: Boolean = false,
    val minSupportedVersionCode: Int? = null,
    val url: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val changes: List<String> = emptyList()
)
