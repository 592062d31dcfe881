package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/** Метаданные файла обмена. */
@Serializable
data class EpfMetadata(
    val formatVersion: String,
    val createdAt: String,
    val deviceId: String,
    val organizationId: String,
    /** Контрольная сумма файла, необязательна. */
    val checksum: String? = null,
    /** Подпись файла, необязательна. */
    val signature: String? = null,
)
