/*
 * Decodes a page of item search results; absent keys default to a failed, empty, final page.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ItemsSearchResponseDto(
    val success: Boolean = false,
    val items: List<WireItemDto> = emptyList(),
    val hasMore: Boolean = false,
)
