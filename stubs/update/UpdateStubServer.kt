// Stand-in for the update server (manifest + APK download) and the support-report intake, which
// the project cannot have. HTTPS on 127.0.0.1, as AppUpdateManager requires: a self-signed
// certificate for 127.0.0.1 is made at start with the JDK's keytool, and the JVM that starts the
// stand-in is told to trust it (javax.net.ssl.trustStore), so clients built afterwards accept it.
// The manifest describes the APK file it is given, with its real size and SHA-256; posted reports
// are kept in memory (and written to reportDir when one is given).
package com.lorvotix.mobile1c.stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class UpdateStubServer(
    private val apk: File,
    private val versionCode: Int,
    private val versionName: String,
    port: Int = 0,
    private val reportDir: File? = null,
) {
    /** Bodies of the posted support reports, in arrival order. */
    val reports: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(LocalTls.sslContext)
        createContext("/manifest") { ex -> manifest(ex) }
        createContext("/app.apk") { ex -> send(ex, 200, "application/vnd.android.package-archive", apk.readBytes()) }
        createContext("/reports") { ex -> report(ex) }
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://127.0.0.1:$port"
    val manifestUrl: String get() = "$baseUrl/manifest"
    val reportUrl: String get() = "$baseUrl/reports"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    // An update is offered when the given APK's versionCode is above the caller's.
    private fun manifest(ex: HttpExchange) {
        val query = query(ex.requestURI)
        val callerCode = query["versionCode"]?.toLongOrNull()
        if (callerCode == null) {
            send(ex, 400, "application/json", """{"success":false}""".encodeToByteArray())
            return
        }
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val body = buildJsonObject {
            put("success", true)
            put("hasUpdate", versionCode > callerCode)
            put("appId", query["appId"].orEmpty())
            put("version", versionName)
            put("versionCode", versionCode)
            put("url", "$baseUrl/app.apk")
            put("sha256", sha)
            put("sizeBytes", bytes.size.toLong())
            putJsonArray("changes") { add(kotlinx.serialization.json.JsonPrimitive("Канал ${query["channel"].orEmpty()}: ${apk.name}")) }
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString().encodeToByteArray())
    }

    private fun report(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", ByteArray(0))
        val body = ex.requestBody.readBytes().decodeToString()
        reports += body
        reportDir?.let { dir -> dir.mkdirs(); File(dir, "report-${System.currentTimeMillis()}.json").writeText(body) }
        send(ex, 200, "application/json", """{"success":true}""".encodeToByteArray())
    }

    private fun query(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

/** One self-signed certificate for 127.0.0.1 per JVM, trusted by this JVM's default trust store. */
object LocalTls {
    private const val PASSWORD = "stubpass"

    val sslContext: SSLContext by lazy {
        val file = Files.createTempDirectory("stub-tls").resolve("stub.p12").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool: $output" }
        // The keystore's own certificate is the trust anchor for HTTPS clients made from now on.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/**
 * Start: `mvn -q exec:java -Dexec.mainClass=com.lorvotix.mobile1c.stubs.update.UpdateStubServerKt
 * -Dexec.args="8443 /path/app.apk 2 1.1.0 /tmp/reports"` (port, APK, its versionCode and name,
 * optional report folder).
 */
fun main(args: Array<String>) {
    val server = UpdateStubServer(
        apk = File(args[1]),
        versionCode = args[2].toInt(),
        versionName = args[3],
        port = args[0].toInt(),
        reportDir = args.getOrNull(4)?.let(::File),
    ).start()
    println("Update stand-in: manifest ${server.manifestUrl}, reports ${server.reportUrl}")
}
