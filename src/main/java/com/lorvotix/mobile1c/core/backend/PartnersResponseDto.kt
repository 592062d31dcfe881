/*
 * Decodes a page of partners; absent fields mean unsuccessful, no partners and no more pages.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class PartnersResponseDto(
    val success: Boolean = false,
    val partners: List<PartnerDto> = emptyList(),
    val hasMore: Boolean = false,
)
