package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Ответ со списком расхождений: `{success, items[]}`.
 */
@Serializable
internal data class DiscrepanciesDto(
    val success: Boolean = false,
    val items: List<DiscrepancyDto> = emptyList(),
)
