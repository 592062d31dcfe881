package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Файл обмена: `metadata` + `operation`.
 * При построении через `toEpfFile` поля `metadata.checksum` и
 * `metadata.signature` остаются `null`.
 */
@Serializable
data class EpfOperationFile(
    val metadata: EpfMetadata,
    val operation: EpfOperation,
)
