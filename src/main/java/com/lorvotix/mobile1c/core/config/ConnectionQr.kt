/*
 * Turns a scanned connection QR string into a payload by checking the prefix, Base64-decoding the
 * rest and parsing the JSON. It always returns a Result instead of throwing.
 */
package com.lorvotix.mobile1c.core.config

import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Connection QR: `lorvotix://connect/` followed by the [ConnectionQrPayload] as JSON, encoded in
 * URL-safe Base64 (padding optional).
 */
object ConnectionQr {
    const val PREFIX = "lorvotix://connect/"
    private val json = Json { ignoreUnknownKeys = true }

    fun decode(raw: String): Result<ConnectionQrPayload> {
        val text = raw.trim()
        if (!text.startsWith(PREFIX)) return Result.failure(IllegalArgumentException("Это не QR подключения"))
        return runCatching {
            // Trailing '=' characters are cut so padded and unpadded codes decode alike.
            val bytes = Base64.getUrlDecoder().decode(text.removePrefix(PREFIX).trimEnd('='))
            json.decodeFromString(ConnectionQrPayload.serializer(), bytes.toString(Charsets.UTF_8))
        }.recoverCatching { throw IllegalArgumentException("QR подключения повреждён или неполон") }
    }
}
