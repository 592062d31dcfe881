/*
 * Serializable unit record; only id is required, the others default to empty text or 0.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class UnitDto(
    val id: String,
    val name: String = "",
    val shortName: String = "",
    val precision: Int = 0,
)
