package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationFeatures
import kotlinx.serialization.Serializable

/**
 * Вспомогательные возможности операции 1С.
 */
@Serializable
data class OperationFeaturesDto(
    val lineComments: Boolean = true,
    val photos: Boolean = false,
    val reasons: Boolean = false,
    val packages: Boolean = false,
) {
    /**
     * Passes the four flags by position, so their order must stay in step with the
     * OperationFeatures constructor parameters.
     */
    fun toDomain() = OperationFeatures(lineComments, photos, reasons, packages)
}
