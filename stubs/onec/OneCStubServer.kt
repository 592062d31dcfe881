// Stand-in for the 1C HTTP service extension that the direct (online 1C) mode talks to
// (core/backend/Direct1CBackend, paths in Direct1CBackend.Paths). The real extension runs inside
// 1C and cannot be had here. This server works from a master-data file in the eam_master_data.json
// format (users with password hashes, warehouses, nomenclature, documents, partners, settings; an
// optional data.reasons / data.priceTypes / data.series list of {id, name...}): it checks logins
// and passwords (hex SHA-256 of salt + password, as JsonMasterDataSource), issues and checks
// tokens, answers look-ups, stores operations (idempotent on transactionId), photos, bound
// barcodes, created items, password changes and managed users, and computes discrepancies from
// operations whose lines differ from their document's plan.
package com.lorvotix.mobile1c.stubs.onec

import com.lorvotix.mobile1c.core.backend.AuthRequestDto
import com.lorvotix.mobile1c.core.backend.AuthResponseDto
import com.lorvotix.mobile1c.core.backend.AuthUserDto
import com.lorvotix.mobile1c.core.backend.BindBarcodeRequest
import com.lorvotix.mobile1c.core.backend.ByBarcodeRequest
import com.lorvotix.mobile1c.core.backend.ChangePasswordRequestDto
import com.lorvotix.mobile1c.core.backend.CreateItemRequestDto
import com.lorvotix.mobile1c.core.backend.CreateItemResponseDto
import com.lorvotix.mobile1c.core.backend.DiscrepanciesDto
import com.lorvotix.mobile1c.core.backend.DiscrepancyDto
import com.lorvotix.mobile1c.core.backend.DocumentDto
import com.lorvotix.mobile1c.core.backend.DocumentLineDto
import com.lorvotix.mobile1c.core.backend.DocumentsResponseDto
import com.lorvotix.mobile1c.core.backend.EntitlementsDto
import com.lorvotix.mobile1c.core.backend.EntitlementsResponseDto
import com.lorvotix.mobile1c.core.backend.HealthDto
import com.lorvotix.mobile1c.core.backend.ItemByBarcodeResponseDto
import com.lorvotix.mobile1c.core.backend.ItemMovementDto
import com.lorvotix.mobile1c.core.backend.ItemMovementsResponseDto
import com.lorvotix.mobile1c.core.backend.JsonMasterDataSource
import com.lorvotix.mobile1c.core.backend.ItemSeriesDto
import com.lorvotix.mobile1c.core.backend.ItemSeriesResponseDto
import com.lorvotix.mobile1c.core.backend.ItemsSearchResponseDto
import com.lorvotix.mobile1c.core.backend.LineResultDto
import com.lorvotix.mobile1c.core.backend.ManagedUserDto
import com.lorvotix.mobile1c.core.backend.ManagedUserResponseDto
import com.lorvotix.mobile1c.core.backend.ManagedUsersResponseDto
import com.lorvotix.mobile1c.core.backend.MasterDataFileDto
import com.lorvotix.mobile1c.core.backend.OperationCreateRequestDto
import com.lorvotix.mobile1c.core.backend.OperationCreateResponseDto
import com.lorvotix.mobile1c.core.backend.PackageDtoWire
import com.lorvotix.mobile1c.core.backend.PartnersResponseDto
import com.lorvotix.mobile1c.core.backend.PriceTypeDto
import com.lorvotix.mobile1c.core.backend.PriceTypesResponseDto
import com.lorvotix.mobile1c.core.backend.ReasonDto
import com.lorvotix.mobile1c.core.backend.ReasonsResponseDto
import com.lorvotix.mobile1c.core.backend.ResetPasswordRequestDto
import com.lorvotix.mobile1c.core.backend.ResolveDiscrepancyDto
import com.lorvotix.mobile1c.core.backend.SaveUserRequestDto
import com.lorvotix.mobile1c.core.backend.UserDto
import com.lorvotix.mobile1c.core.backend.WireItemDto
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Every request enters handle, which runs route under one shared lock, so the maps and lists here
 * change one request at a time; a Fail keeps its own status code, any other exception becomes 400,
 * and both answer JSON with success false and the message. Route answers health and auth without a
 * token, then maps the Bearer token issued by auth to a login or fails with 401. Operations kept
 * by createOperation feed movements, photo uploads and discrepancies, and resolve only hides a
 * discrepancy by its transactionId:itemId key. All of this state lives in memory only.
 */
class OneCStubServer(masterDataJson: String, port: Int = 0) {

    private class Fail(val code: Int, message: String) : Exception(message)

    @Serializable private data class NamedRef(val id: String, val name: String = "")

    @Serializable private data class SeriesRef(val itemId: String, val id: String, val number: String = "", val expiryDate: String = "")

    private class StoredOperation(val request: OperationCreateRequestDto, val response: OperationCreateResponseDto, val at: String)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }
    private val source: MasterDataFileDto = json.decodeFromString(MasterDataFileDto.serializer(), masterDataJson)
    private val extra = json.parseToJsonElement(masterDataJson).jsonObject["data"]?.jsonObject

    private fun <T> extraList(key: String, ser: KSerializer<T>): List<T> =
        extra?.get(key)?.let { json.decodeFromJsonElement(ListSerializer(ser), it) }.orEmpty()

    private val lock = Any()
    private val users = source.data.users.associateBy { it.login.lowercase() }.toMutableMap()
    private val mustChange = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, String>()
    private val items = source.data.nomenclature.toMutableList()
    private val boundBarcodes = mutableMapOf<String, String>()
    private val operations = linkedMapOf<String, StoredOperation>()
    private val photos = mutableMapOf<String, MutableList<Pair<Int?, ByteArray>>>()
    private val resolved = mutableMapOf<String, String>()
    private val reasons = extraList("reasons", NamedRef.serializer())
    private val priceTypes = extraList("priceTypes", NamedRef.serializer())
    private val series = extraList("series", SeriesRef.serializer()).toMutableList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> handle(ex) }
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Operations the service holds, by transactionId (for tests and the console). */
    fun heldOperations(): Map<String, OperationCreateRequestDto> = synchronized(lock) { operations.mapValues { it.value.request } }

    /** How many photos the service holds for an operation (for tests and the console). */
    fun heldPhotoCount(transactionId: String): Int = synchronized(lock) { photos[transactionId]?.size ?: 0 }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to synchronized(lock) { route(ex) }
        } catch (f: Fail) {
            f.code to error(f.message)
        } catch (e: Exception) {
            400 to error("Некорректный запрос: ${e.message}")
        }
        val bytes = body.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String?) = buildJsonObject { put("success", false); put("error", message ?: "") }.toString()
    private fun ok() = buildJsonObject { put("success", true) }.toString()

    private fun route(ex: HttpExchange): String {
        val path = ex.requestURI.path.trim('/')
        val q = query(ex)
        if (path == "health") {
            return enc(HealthDto.serializer(), HealthDto(true, "1С (стенд)", "1.0", OffsetDateTime.now().toString(),
                source.metadata.organizationId, 1))
        }
        if (path == "auth") return auth(body(ex, AuthRequestDto.serializer()))
        val login = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: throw Fail(401, "Требуется вход в 1С")
        val user = users.getValue(login)
        return when (path) {
            "auth/change-password" -> changePassword(user, body(ex, ChangePasswordRequestDto.serializer()))
            "entitlements" -> enc(EntitlementsResponseDto.serializer(), EntitlementsResponseDto(true,
                source.data.settings?.license?.licenseType ?: "START", source.data.settings?.license?.activeModules.orEmpty(),
                features = source.data.settings?.features))
            "master-data" -> enc(MasterDataFileDto.serializer(), source.copy(
                metadata = source.metadata.copy(generatedAt = OffsetDateTime.now().toString()),
                data = source.data.copy(users = users.values.toList(), nomenclature = items)))
            "documents" -> documents(q["operation"].orEmpty(), q["warehouseId"])
            "items/by-barcode" -> body(ex, ByBarcodeRequest.serializer()).let { r ->
                enc(ItemByBarcodeResponseDto.serializer(), ItemByBarcodeResponseDto(true, findByBarcode(r.barcode)?.wire(r.warehouseId)))
            }
            "items/search" -> search(q["query"].orEmpty(), q["warehouseId"].orEmpty())
            "items/create" -> createItem(body(ex, CreateItemRequestDto.serializer()))
            "items/bind-barcode" -> bindBarcode(body(ex, BindBarcodeRequest.serializer()))
            "items/series" -> enc(ItemSeriesResponseDto.serializer(), ItemSeriesResponseDto(true,
                series.filter { it.itemId == q["itemId"] }.map { ItemSeriesDto(it.id, it.number, it.expiryDate) }))
            "items/movements" -> movements(q["itemId"].orEmpty(), q["limit"]?.toIntOrNull() ?: 30)
            "operations" -> createOperation(login, body(ex, OperationCreateRequestDto.serializer()))
            "operations/photos" -> uploadPhoto(q["transactionId"].orEmpty(), q["lineNumber"]?.toIntOrNull(), ex.requestBody.readBytes())
            "discrepancies" -> enc(DiscrepanciesDto.serializer(), DiscrepanciesDto(true, discrepancies()))
            "discrepancies/resolve" -> resolve(body(ex, ResolveDiscrepancyDto.serializer()))
            "reasons" -> enc(ReasonsResponseDto.serializer(), ReasonsResponseDto(true, reasons.map { ReasonDto(it.id, it.name) }))
            "price-types" -> enc(PriceTypesResponseDto.serializer(), PriceTypesResponseDto(true, priceTypes.map { PriceTypeDto(it.id, it.name) }))
            "partners" -> partners(q["query"].orEmpty())
            "users" -> admin(user) { enc(ManagedUsersResponseDto.serializer(), ManagedUsersResponseDto(true, users.values.map { managed(it) })) }
            "users/save" -> admin(user) { saveUser(body(ex, SaveUserRequestDto.serializer())) }
            "users/reset-password" -> admin(user) { resetPassword(body(ex, ResetPasswordRequestDto.serializer())) }
            else -> throw Fail(404, "Неизвестный метод: /$path")
        }
    }

    // --- auth and users ---------------------------------------------------------------------

    private fun withPassword(u: UserDto, password: String): UserDto {
        val salt = UUID.randomUUID().toString().take(8)
        return u.copy(salt = salt, passwordHash = JsonMasterDataSource.hashSecret(password, salt), pinHash = null)
    }

    private fun auth(r: AuthRequestDto): String {
        val u = users[r.login.trim().lowercase()]
        if (u == null || !JsonMasterDataSource.secretMatches(u, r.password)) throw Fail(401, "Неверный логин или пароль")
        if (!u.isActive) throw Fail(403, "Пользователь заблокирован")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.login.lowercase()
        val wh = source.data.warehouses.filter { u.warehouses.isEmpty() || it.id in u.warehouses }
        val lic = source.data.settings?.license
        return enc(AuthResponseDto.serializer(), AuthResponseDto(true, token,
            AuthUserDto(u.id, u.name, u.role, u.canManageSettings, u.canManageLicense), wh, u.operations,
            lic?.let { EntitlementsDto(it.licenseType, it.activeModules, it.expiresAt) }, u.login.lowercase() in mustChange))
    }

    private fun changePassword(u: UserDto, r: ChangePasswordRequestDto): String {
        if (!JsonMasterDataSource.secretMatches(u, r.currentPassword)) throw Fail(400, "Текущий пароль неверен")
        users[u.login.lowercase()] = withPassword(u, r.newPassword)
        mustChange -= u.login.lowercase()
        return ok()
    }

    private fun admin(u: UserDto, block: () -> String): String =
        if (u.canManageSettings) block() else throw Fail(403, "Недостаточно прав")

    private fun managed(u: UserDto) = ManagedUserDto(u.id, u.login, u.name, u.role, u.isActive,
        u.login.lowercase() in mustChange, u.warehouses, u.operations)

    private fun saveUser(r: SaveUserRequestDto): String {
        if (r.login.isBlank() || r.name.isBlank()) throw Fail(400, "Логин и имя обязательны")
        val key = r.login.trim().lowercase()
        val old = users[key]
        if (old == null && r.temporaryPassword.isNullOrBlank()) throw Fail(400, "Для нового пользователя нужен временный пароль")
        var u = (old ?: UserDto(id = "USER-" + UUID.randomUUID().toString().take(8), login = r.login.trim()))
            .copy(name = r.name, role = r.role, isActive = r.isActive, warehouses = r.warehouseIds, operations = r.operations,
                canManageSettings = r.role == TsdRole.ADMIN)
        if (!r.temporaryPassword.isNullOrBlank()) { u = withPassword(u, r.temporaryPassword!!); mustChange += key }
        users[key] = u
        return enc(ManagedUserResponseDto.serializer(), ManagedUserResponseDto(true, managed(u)))
    }

    private fun resetPassword(r: ResetPasswordRequestDto): String {
        val key = r.login.trim().lowercase()
        val u = users[key] ?: throw Fail(404, "Пользователь ${r.login} не найден")
        if (r.temporaryPassword.isBlank()) throw Fail(400, "Временный пароль пуст")
        users[key] = withPassword(u, r.temporaryPassword)
        mustChange += key
        return ok()
    }

    // --- catalog ------------------------------------------------------------------------------

    private fun Item.wire(warehouseId: String) = WireItemDto(id, name, article, barcode, unitId, unit, isFractional, precision,
        packages.map { PackageDtoWire(it.barcode, it.unitId, it.unitName, it.coefficient) }, stockOn(warehouseId),
        requiresMarking, markingSystem, markingGroup, price, stocks, usesSeries)

    private fun findByBarcode(code: String): Item? =
        items.firstOrNull { it.barcode == code || it.packageByBarcode(code) != null }
            ?: boundBarcodes[code]?.let { id -> items.firstOrNull { it.id == id } }

    private fun search(query: String, warehouseId: String): String {
        val q = query.trim().lowercase()
        val found = items.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.article.lowercase().contains(q) || it.barcode.contains(q) || boundBarcodes[q] == it.id }
        return enc(ItemsSearchResponseDto.serializer(), ItemsSearchResponseDto(true, found.take(50).map { it.wire(warehouseId) }, found.size > 50))
    }

    private fun createItem(r: CreateItemRequestDto): String {
        if (r.name.isBlank() || r.barcode.isBlank()) throw Fail(400, "Наименование и штрихкод обязательны")
        findByBarcode(r.barcode)?.let { return enc(CreateItemResponseDto.serializer(), CreateItemResponseDto(true, true, it.wire(r.warehouseId))) }
        val unit = source.data.units.firstOrNull()
        val item = Item(id = "ITEM-NEW-${items.size + 1}", name = r.name.trim(), article = r.article, barcode = r.barcode,
            unitId = unit?.id ?: "UNIT-PCS", unit = unit?.shortName?.ifBlank { unit.name } ?: "шт")
        items += item
        return enc(CreateItemResponseDto.serializer(), CreateItemResponseDto(true, false, item.wire(r.warehouseId)))
    }

    private fun bindBarcode(r: BindBarcodeRequest): String {
        val i = items.indexOfFirst { it.id == r.itemId }
        if (i < 0) throw Fail(404, "Товар ${r.itemId} не найден")
        val owner = findByBarcode(r.barcode)
        if (owner != null && owner.id != r.itemId) throw Fail(409, "Штрихкод уже привязан к «${owner.name}»")
        // An item without a code takes the bound one as its barcode; further codes are kept beside it.
        if (items[i].barcode.isBlank()) items[i] = items[i].copy(barcode = r.barcode) else boundBarcodes[r.barcode] = r.itemId
        return ok()
    }

    private fun partners(query: String): String {
        val q = query.trim().lowercase()
        val found = source.data.partners.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.taxId.contains(q) }
        return enc(PartnersResponseDto.serializer(), PartnersResponseDto(true, found.take(50), found.size > 50))
    }

    private fun documents(operation: String, warehouseId: String?): String {
        val docs = source.data.documents.filter {
            it.operation.name == operation && (warehouseId.isNullOrBlank() || it.warehouseId.isNullOrBlank() || it.warehouseId == warehouseId)
        }.map { d ->
            DocumentDto(d.id, d.number, d.date, d.warehouseId, d.partner, d.comment, d.items.map { l ->
                DocumentLineDto(l.lineId, l.itemId, l.barcode, l.name, l.article, l.unitId, l.unit, l.qtyPlan, l.requiresMarking, l.markingSystem, l.markingGroup)
            }, d.assignedTo, d.dueDate, d.dataVersion)
        }
        return enc(DocumentsResponseDto.serializer(), DocumentsResponseDto(true, docs))
    }

    // --- operations ---------------------------------------------------------------------------

    private fun createOperation(login: String, r: OperationCreateRequestDto): String {
        operations[r.transactionId]?.let { return enc(OperationCreateResponseDto.serializer(), it.response.copy(alreadyProcessed = true)) }
        if (runCatching { OperationType.valueOf(r.operation) }.isFailure) throw Fail(400, "Неизвестная операция ${r.operation}")
        if (source.data.warehouses.none { it.id == r.warehouseId }) throw Fail(400, "Склад ${r.warehouseId} не найден")
        if (r.items.isEmpty()) throw Fail(400, "В операции нет строк")
        val results = r.items.map { l ->
            val known = items.any { it.id == l.itemId }
            LineResultDto(l.lineId, l.itemId, l.barcode, if (known) "accepted" else "rejected", if (known) null else "Товар не найден в 1С")
        }
        val accepted = results.count { it.status == "accepted" }
        val status = when (accepted) { results.size -> "posted"; 0 -> "error"; else -> "partial" }
        val number = "ТСД-%06d".format(operations.size + 1)
        val response = OperationCreateResponseDto(accepted > 0, r.transactionId, false, number.takeIf { accepted > 0 },
            "OP-${r.transactionId}".takeIf { accepted > 0 }, status, "Принято строк: $accepted из ${results.size} ($login)", lineResults = results)
        operations[r.transactionId] = StoredOperation(r, response, OffsetDateTime.now().toString())
        r.items.mapNotNull { l -> l.series?.let { SeriesRef(l.itemId, "SER-${l.itemId}-$it", it) } }
            .forEach { s -> if (series.none { it.id == s.id }) series += s }
        return enc(OperationCreateResponseDto.serializer(), response)
    }

    private fun uploadPhoto(transactionId: String, lineNumber: Int?, bytes: ByteArray): String {
        if (transactionId !in operations) throw Fail(404, "Операция $transactionId не найдена")
        if (bytes.isEmpty()) throw Fail(400, "Пустой файл")
        photos.getOrPut(transactionId) { mutableListOf() } += lineNumber to bytes
        return ok()
    }

    private fun movements(itemId: String, limit: Int): String {
        val list = operations.values.reversed().filter { it.response.documentNumber != null }.flatMap { op ->
            val whName = source.data.warehouses.firstOrNull { it.id == op.request.warehouseId }?.name ?: op.request.warehouseId
            op.request.items.filter { it.itemId == itemId }.map {
                ItemMovementDto(op.at, "${op.request.operation} ${op.response.documentNumber}", op.response.documentId.orEmpty(), it.qty * it.coefficient, whName)
            }
        }
        return enc(ItemMovementsResponseDto.serializer(), ItemMovementsResponseDto(true, list.take(limit)))
    }

    /** One per item of a held operation whose quantity differs from its document's plan. */
    private fun discrepancies(): List<DiscrepancyDto> = operations.values.flatMap { op ->
        val doc = source.data.documents.firstOrNull { it.id == op.request.documentId } ?: return@flatMap emptyList()
        val plan = doc.items.groupBy { it.itemId }.mapValues { e -> e.value.sumOf { it.qtyPlan } }
        val fact = op.request.items.groupBy { it.itemId }.mapValues { e -> e.value.sumOf { it.qty * it.coefficient } }
        (plan.keys + fact.keys).mapNotNull { itemId ->
            val expected = plan[itemId] ?: 0.0
            val received = fact[itemId] ?: 0.0
            val id = "${op.request.transactionId}:$itemId"
            if (expected == received || id in resolved) return@mapNotNull null
            val item = items.firstOrNull { it.id == itemId }
            DiscrepancyDto(id, doc.operation.name, doc.number, doc.date,
                source.data.warehouses.firstOrNull { it.id == op.request.warehouseId }?.name.orEmpty(), doc.partner.orEmpty(),
                item?.name ?: itemId, item?.article.orEmpty(), if (received < expected) "Недостача" else "Излишек", expected, received)
        }
    }

    private fun resolve(r: ResolveDiscrepancyDto): String {
        if (discrepancies().none { it.id == r.id }) throw Fail(404, "Расхождение ${r.id} не найдено или уже закрыто")
        if (r.decision !in setOf("APPROVE_SHORTAGE", "APPROVE_SUBSTITUTION", "REOPEN", "REJECT")) throw Fail(400, "Неизвестное решение ${r.decision}")
        if (r.reason.trim().length < 3) throw Fail(400, "Укажите обоснование")
        val replacement = r.replacementItemId?.trim().orEmpty()
        if (r.decision == "APPROVE_SUBSTITUTION" && (replacement.isEmpty() || items.none { it.id == replacement || it.article == replacement }))
            throw Fail(400, "Укажите номенклатуру замены")
        resolved[r.id] = r.decision
        return ok()
    }

    // --- plumbing -----------------------------------------------------------------------------

    private fun <T> enc(ser: KSerializer<T>, value: T): String = json.encodeToString(ser, value)

    private fun <T> body(ex: HttpExchange, ser: KSerializer<T>): T =
        json.decodeFromString(ser, ex.requestBody.readBytes().decodeToString())

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

/**
 * Start: `mvn -q exec:java -Dexec.mainClass=com.lorvotix.mobile1c.stubs.onec.OneCStubServerKt
 * -Dexec.args="path/to/eam_master_data.json 8090"`, then set the app's server URL to
 * http://127.0.0.1:8090 (direct 1C mode).
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "Usage: OneCStubServer <master-data.json> [port]" }
    val server = OneCStubServer(File(args[0]).readText(), args.getOrNull(1)?.toIntOrNull() ?: 8090).start()
    println("1C stand-in on ${server.baseUrl} (Ctrl+C to stop)")
}
