/*
 * Decoded series-list response: missing fields default to success false and an empty series list.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class ItemSeriesResponseDto(
    val success: Boolean = false,
    val series: List<ItemSeriesDto> = emptyList(),
)
