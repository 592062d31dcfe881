/*
 * Sends a license activation request to a server over HTTP and turns the reply into a Success with
 * a token or a Failure with a message. activate serializes a request DTO to JSON and POSTs it on
 * the IO dispatcher. It then parses the body leniently and uses the server's error text or the
 * HTTP status as the failure message.
 */
package com.lorvotix.mobile1c.core.license

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент активации лицензии на 1С-сервере.
 * Использует endpoint `/autoupdate/api/activate`.
 */
public class LicenseActivationClient(
    private val client: OkHttpClient = OkHttpClient(),
) {

    /**
     * Unknown response fields are ignored, so the server can add fields without breaking decoding.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class RequestDto(
        val seller: String,
        val deviceCode: String,
        val email: String,
        val bin: String? = null
    )

    /**
     * Every field has a default, so a body like {} still decodes, with success false.
     */
    @Serializable
    private data class ResponseDto(
        val success: Boolean = false,
        val token: String? = null,
        val validUntil: String? = null,
        val errorCode: String? = null,
        val error: String? = null
    )

    public sealed interface Result {
        public data class Success(val token: String) : Result
        public data class Failure(val message: String) : Result
    }

    public suspend fun activate(
        baseUrl: String,        // "http://host:port"
        seller: String,
        deviceCode: String,
        email: String,
        bin: String? = null,
    ): Result = withContext(Dispatchers.IO) {
        val body = json.encodeToString(RequestDto(seller, deviceCode, email, bin))
            .toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/autoupdate/api/activate")
            .post(body)
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // An empty or malformed body gives null instead of throwing, so the failure
                // message falls back to the status code.
                val parsed = runCatching { json.decodeFromString<ResponseDto>(raw) }.getOrNull()
                when {
                    // Both the success flag and a non-blank token are required; success true with
                    // an empty token still fails, for example with "HTTP 200".
                    parsed?.success == true && !parsed.token.isNullOrBlank() ->
                        Result.Success(parsed.token)
                    else -> Result.Failure(parsed?.error ?: "HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // Network and body-read exceptions become a Failure; the fixed text is used when the
            // exception has no message.
            Result.Failure(e.message ?: "Network error")
        }
    }

    private companion object {
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
