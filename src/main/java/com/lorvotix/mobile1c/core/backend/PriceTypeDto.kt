/*
 * Serializable price type with a required id and optional name, mapped to PriceType.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class PriceTypeDto(val id: String, val name: String = "") {
    fun toDomain() = PriceType(id, name)
}
