package com.lorvotix.mobile1c.core.util

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Ключ черновика и ключ идемпотентности 1С: UUID (только [0-9a-f-], годится как сегмент пути). */
fun newTransactionId(): String = UUID.randomUUID().toString()

private val UTC_ISO: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Текущее время ISO-8601 UTC фиксированной ширины, так что строки сортируются как время. */
fun nowUtcIso(): String = UTC_ISO.format(Instant.now())

/** Сравнение версий вида 1.2.10: < 0, если [a] старше [b]; недостающие части считаются 0. */
fun compareVersions(a: String, b: String): Int {
    val pa = a.trim().split('.')
    val pb = b.trim().split('.')
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
        val y = pb.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
        if (x != y) return x.compareTo(y)
    }
    return 0
}
