// Stand-in for the licence server (activation and renewal endpoints of /autoupdate/api), which
// the project cannot have. It holds no issuer key, so it can issue no token: every request is
// checked and then refused with a JSON answer the app's clients show as worded here.
package com.lorvotix.mobile1c.stubs.license

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LicenseStubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/autoupdate/api/activate") { ex -> answer(ex, activate(read(ex))) }
        createContext("/autoupdate/api/renew") { ex -> answer(ex, renew(read(ex))) }
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun read(ex: HttpExchange): JsonObject? =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content?.trim().orEmpty()

    private fun activate(req: JsonObject?): Pair<String, String> = when {
        req == null -> "BAD_REQUEST" to "Сервер лицензий: запрос не читается"
        req.text("seller").isEmpty() -> "BAD_REQUEST" to "Сервер лицензий: не указан код продавца"
        req.text("deviceCode").isEmpty() -> "BAD_REQUEST" to "Сервер лицензий: не указан код устройства"
        else -> "SELLER_NOT_FOUND" to
            "Сервер лицензий: продавец «${req.text("seller")}» не найден, активация устройства ${req.text("deviceCode")} отклонена"
    }

    private fun renew(req: JsonObject?): Pair<String, String> = when {
        req == null || req.text("token").isEmpty() -> "BAD_REQUEST" to "Сервер лицензий: не указан токен"
        else -> "LICENSE_NOT_FOUND" to "Сервер лицензий: лицензия для продления не найдена"
    }

    private fun answer(ex: HttpExchange, refusal: Pair<String, String>) {
        val body = buildJsonObject {
            put("success", false)
            put("errorCode", refusal.first)
            put("error", refusal.second)
        }.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (refusal.first == "BAD_REQUEST") 400 else 403, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

/** Start: `mvn -q exec:java -Dexec.mainClass=com.lorvotix.mobile1c.stubs.license.LicenseStubServerKt -Dexec.args=8091` */
fun main(args: Array<String>) {
    val server = LicenseStubServer(args.firstOrNull()?.toIntOrNull() ?: 8091).start()
    println("Licence stand-in on ${server.baseUrl} (always refuses)")
}
