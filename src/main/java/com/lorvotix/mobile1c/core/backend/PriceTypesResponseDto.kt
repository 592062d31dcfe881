/*
 * Serializable price types response; absent fields become false and an empty list.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class PriceTypesResponseDto(val success: Boolean = false, val priceTypes: List<PriceTypeDto> = emptyList())
