package com.lorvotix.mobile1c.core.backend

/** Статус операции по строке ответа; неизвестные значения считаются ошибкой. */
internal fun operationStatus(raw: String): OperationStatus =
    when (raw.lowercase()) {
        "posted" -> OperationStatus.POSTED
        "created" -> OperationStatus.CREATED
        "partial" -> OperationStatus.PARTIAL
        else -> OperationStatus.ERROR
    }

/** Статус строки из ответа; неизвестные значения требуют проверки. */
internal fun lineStatus(raw: String): LineStatus =
    when (raw.lowercase()) {
        "accepted" -> LineStatus.ACCEPTED
        "warning" -> LineStatus.WARNING
        "rejected" -> LineStatus.REJECTED
        else -> LineStatus.NEEDS_REVIEW
    }
