/*
 * Serializable master-data file pairing a MetadataDto with a DataDto; neither has a default, so
 * both must be present.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class MasterDataFileDto(
    val metadata: MetadataDto,
    val data: DataDto
)
