package com.lorvotix.mobile1c.core.license

import kotlinx.serialization.Serializable

/**
 * Данные активации лицензии.
 *
 * Поля дат ([issuedAt]/[validUntil]/[updatesUntil]) хранятся как строки.
 */
@Serializable
data class ActivationPayload(
    /** Версия формата payload. */
    val v: Int = 0,
    /** Тип payload. */
    val typ: String = "",
    /** Продавец, выдавший активацию. */
    val seller: String = "",
    /** Вид лицензии, по умолчанию `ON_PREM`. */
    val licenseType: String = "ON_PREM",
    /** Тариф/редакция. */
    val plan: String = "",
    /** Модули лицензии. */
    val modules: List<String> = emptyList(),
    /** Разрешённые операции. */
    val operations: List<String> = emptyList(),
    /** Код привязанного устройства. */
    val deviceCode: String = "",
    /** Лимит устройств. */
    val deviceLimit: Int = 0,
    /** Порядковый номер устройства. */
    val deviceSeq: Int = 0,
    /** Состояние лицензии. */
    val status: String = "",
    /** До какой даты действует лицензия. */
    val validUntil: String? = null,
    /** До какой даты доступны обновления. */
    val updatesUntil: String? = null,
    /** Когда выпущена активация. */
    val issuedAt: String = "",
)
