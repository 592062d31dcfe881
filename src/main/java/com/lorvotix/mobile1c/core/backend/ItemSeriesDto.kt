package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so an entry without it fails to decode.
 */
@Serializable
internal data class ItemSeriesDto(
    val id: String,
    val number: String = "",
    val expiryDate: String = "",
) {
    fun toDomain() = ItemSeries(id = id, number = number, expiryDate = expiryDate)
}
