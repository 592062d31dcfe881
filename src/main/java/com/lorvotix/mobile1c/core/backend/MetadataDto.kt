package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/** Metadata section of the master data. */
@Serializable
data class MetadataDto(
    val version: String = "",
    val generatedAt: String = "",
    val expiresAt: String = "",
    val organizationId: String = "",
    val checksum: String = "",
)
