/*
 * Decodes a partner, treating an absent name or tax identifier as empty, and maps it to Partner.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class PartnerDto(
    val id: String,
    val name: String = "",
    val taxId: String = "",
) {
    fun toDomain() = Partner(id = id, name = name, taxId = taxId)
}
