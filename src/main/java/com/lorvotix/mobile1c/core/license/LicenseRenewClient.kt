/*
 * Posts the current license token as JSON {"token": ...} to <baseUrl>/autoupdate/api/renew and
 * returns the renewed token from the reply. Building the request, the blocking OkHttp call and
 * parsing all run on the IO dispatcher. Any exception, including a network failure or an
 * unparsable body, turns into null.
 */
package com.lorvotix.mobile1c.core.license

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент продления лицензии: endpoint `/autoupdate/api/renew`.
 * Возвращает новый токен или null (отказ, ошибка сети).
 */
class LicenseRenewClient(
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * ignoreUnknownKeys lets the server add fields to the reply without breaking parsing.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class RequestDto(val token: String)

    @Serializable
    private data class ResponseDto(
        val success: Boolean = false,
        val token: String? = null,
        val errorCode: String? = null,
        val error: String? = null,
    )

    suspend fun renew(baseUrl: String, token: String): String? = withContext(Dispatchers.IO) {
        val body = json.encodeToString(RequestDto.serializer(), RequestDto(token)).toRequestBody(JSON_MEDIA)
        /**
         * Trailing slashes are trimmed from baseUrl, so a base ending in / doesn't produce a
         * double slash before autoupdate.
         */
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/autoupdate/api/renew")
            .post(body)
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val parsed = json.decodeFromString(ResponseDto.serializer(), resp.body?.string().orEmpty())
                // The HTTP status is not read, and only the parsed body decides the result: a
                // token counts only when success is true and the token is not blank.
                parsed.token?.takeIf { parsed.success && it.isNotBlank() }
            }
        }.getOrNull()
    }

    private companion object {
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
