package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class LineResultDto(
    val lineId: String? = null,
    val itemId: String,
    val barcode: String? = null,
    val status: String = "accepted",
    val message: String? = null,
) {
    /**
     * The barcode is dropped here, and a missing status decodes as "accepted" before conversion.
     */
    fun toDomain() = LineResult(lineId, itemId, lineStatus(status), message)
}
