/*
 * Checks an activation token offline. It strips PREFIX, splits the rest into a base64url payload
 * and a signature, and decodes the payload as ActivationPayload. It then rejects the token for
 * another device code, a non-ACTIVE status or a past validUntil. Only after that does it check the
 * ECDSA signature with the issuer key. Each failure returns Invalid with a user-facing Russian
 * message instead of throwing.
 */
package com.lorvotix.mobile1c.core.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Проверка токена активации `EAMLIC1.<payload>.<signature>`: payload и подпись — base64url,
 * payload — JSON [ActivationPayload], подпись издателя (ECDSA P-256, SHA-256) над частью
 * `<payload>`. Открытый ключ издателя в проект не входит: без него ни один токен не действителен.
 */
object LicenseVerifier {
    sealed interface Result {
        data class Valid(val payload: ActivationPayload) : Result
        data class Invalid(val reason: String) : Result
    }

    const val PREFIX = "EAMLIC1."

    /** Открытый ключ издателя (X.509, base64). Проект ключа не содержит — строка пуста. */
    private const val ISSUER_KEY = ""

    /**
     * Built once, when the object is first loaded. A blank ISSUER_KEY leaves it null, and verify
     * then reports the signature as impossible to check.
     */
    private val issuerKey: PublicKey? = ISSUER_KEY.takeIf { it.isNotBlank() }?.let {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(it)))
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun verify(token: String, deviceCode: String): Result {
        if (!token.startsWith(PREFIX)) return Result.Invalid("Неверный формат токена: нет префикса $PREFIX")
        val parts = token.removePrefix(PREFIX).split('.')
        // Exactly two non-empty parts are required: "EAMLIC1.a.b" passes, while "EAMLIC1.a" (one
        // part), "EAMLIC1.a.b.c" (three) and "EAMLIC1..b" (an empty part) fail.
        if (parts.size != 2 || parts.any { it.isEmpty() }) {
            return Result.Invalid("Неверный формат токена: ожидается payload и подпись")
        }
        val payload = runCatching {
            json.decodeFromString<ActivationPayload>(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
        }.getOrElse { return Result.Invalid("Неверный формат токена: данные лицензии не читаются") }
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[1]) }
            .getOrElse { return Result.Invalid("Неверный формат токена: подпись не читается") }

        // The device, status and expiry checks run before the signature check, so these messages
        // can come from an unsigned payload.
        if (payload.deviceCode != deviceCode) {
            return Result.Invalid("Токен выпущен для другого устройства (${payload.deviceCode})")
        }
        // A blank status is accepted; otherwise only ACTIVE in any letter case passes, for example
        // "active".
        if (payload.status.isNotBlank() && !payload.status.equals("ACTIVE", ignoreCase = true)) {
            return Result.Invalid("Лицензия не активна: ${payload.status}")
        }
        // An unparsable validUntil is treated as absent, so it doesn't expire the token. The
        // message shows only the date part before T.
        val until = payload.validUntil?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        if (until != null && until.isBefore(OffsetDateTime.now())) {
            return Result.Invalid("Срок лицензии истёк ${payload.validUntil!!.substringBefore("T")}")
        }

        val key = issuerKey
            ?: return Result.Invalid("Подпись не проверить: в приложении нет ключа издателя лицензий")
        // Exceptions from the signature check, such as a malformed signature encoding, count as a
        // failed check.
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                // The signature covers the base64url payload text exactly as it appears in the
                // token, not the decoded JSON, so the issuer must sign those same characters.
                update(parts[0].toByteArray(Charsets.US_ASCII))
                verify(signature)
            }
        }.getOrDefault(false)
        return if (ok) Result.Valid(payload) else Result.Invalid("Подпись токена недействительна")
    }
}
