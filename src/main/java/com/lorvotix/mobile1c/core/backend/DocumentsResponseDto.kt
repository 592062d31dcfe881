/*
 * Carries one page of backend documents, with success and more-pages flags.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to their defaults: unsuccessful, empty, no further pages.
 */
@Serializable
data class DocumentsResponseDto(
    val success: Boolean = false,
    val documents: List<DocumentDto> = emptyList(),
    val hasMore: Boolean = false
)
