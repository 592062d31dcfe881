/*
 * Serializable reason with a required id and optional name, mapped to Reason.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ReasonDto(val id: String, val name: String = "") {
    fun toDomain() = Reason(id, name)
}
