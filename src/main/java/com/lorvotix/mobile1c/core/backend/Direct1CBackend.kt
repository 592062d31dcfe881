/*
 * Calls the 1C HTTP service. Each public call picks a path from Paths and goes through get or post
 * into request. request runs the call on the IO dispatcher and turns HTTP errors, I/O errors and
 * undecodable replies into failed Results. Decoded DTOs are mapped to domain types inside
 * Result.map. auth has to succeed first: it stores the bearer token that request adds to every
 * later call, and the warehouse list that getWarehouses returns without any HTTP call. Those two
 * volatile fields belong to one instance, while the HTTP client and the JSON settings sit in the
 * companion and are shared by all instances.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.model.Warehouse
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Прямой режим: HTTP-сервис расширения 1С по адресу [baseUrl] из настроек (JSON, токен после входа
 * передаётся заголовком `Authorization: Bearer`). Сетевые сбои и ошибки ввода-вывода приходят как
 * [BackendException] с isNetwork = true (только на них [HybridBackend] уходит в офлайн-кэш);
 * отказы сервиса (HTTP 4xx/5xx) — как BackendException с текстом ошибки 1С.
 */
class Direct1CBackend(
    baseUrl: String,
    private val deviceName: () -> String = { "" },
    private val appVersion: String = "",
) : OperationBackend {

    /** Все пути HTTP-сервиса 1С — здесь, относительно baseUrl. */
    object Paths {
        /**
         * Paths have no leading slash because url() joins each one to base with a single slash.
         */
        const val HEALTH = "health"
        const val AUTH = "auth"
        const val CHANGE_PASSWORD = "auth/change-password"
        const val ENTITLEMENTS = "entitlements"
        const val MASTER_DATA = "master-data"
        const val DOCUMENTS = "documents"
        const val ITEM_BY_BARCODE = "items/by-barcode"
        const val ITEMS_SEARCH = "items/search"
        const val ITEM_CREATE = "items/create"
        const val ITEM_BIND_BARCODE = "items/bind-barcode"
        const val ITEM_SERIES = "items/series"
        const val ITEM_MOVEMENTS = "items/movements"
        const val OPERATIONS = "operations"
        const val PHOTOS = "operations/photos"
        const val DISCREPANCIES = "discrepancies"
        const val DISCREPANCY_RESOLVE = "discrepancies/resolve"
        const val REASONS = "reasons"
        const val PARTNERS = "partners"
        const val PRICE_TYPES = "price-types"
        const val USERS = "users"
        const val USER_SAVE = "users/save"
        const val USER_RESET_PASSWORD = "users/reset-password"
    }

    private val base: String = baseUrl.trim().trimEnd('/')

    /** Токен последнего успешного входа; уходит со всеми следующими запросами. */
    @Volatile private var token: String? = null

    /** Склады пользователя из ответа на вход. */
    @Volatile private var sessionWarehouses: List<Warehouse>? = null

    // On success the token and warehouses are stored before toSession builds the session, so calls
    // made after the Result arrives already carry the token. A failed login never reaches map, so
    // the earlier token and warehouses stay as they were.
    override suspend fun auth(login: String, password: String, deviceCode: String): Result<Session> =
        post<AuthRequestDto, AuthResponseDto>(
            Paths.AUTH,
            AuthRequestDto(login, password, deviceCode, deviceName(), appVersion),
        ).map { dto ->
            token = dto.token
            sessionWarehouses = dto.warehouses
            dto.toSession(login)
        }

    // Builds a one-line status from healthInfo. A blank service name falls back to the default
    // label, the trim drops the trailing space when version is blank, and the API part is added
    // only when apiVersion is present. For example, service "", version "2.1" and apiVersion 3
    // give the default label, then "2.1", then " · API v3".
    suspend fun health(): Result<String> =
        healthInfo().map { h ->
            "1С доступна: ${h.service.ifBlank { "HTTP-сервис" }} ${h.version}".trim() +
                (h.apiVersion?.let { " · API v$it" } ?: "")
        }

    suspend fun healthInfo(): Result<HealthDto> = get(Paths.HEALTH)

    /** Мастер-данные целиком, в формате eam_master_data.json. */
    suspend fun fetchMasterData(): Result<String> = request(url(Paths.MASTER_DATA), null) { it }

    override suspend fun getEntitlements(): Result<Entitlements> =
        get<EntitlementsResponseDto>(Paths.ENTITLEMENTS).map { it.toDomain() }

    // Served from the list saved by auth, with no HTTP call. Before a successful auth it fails
    // with a BackendException that is not marked isNetwork.
    override suspend fun getWarehouses(): Result<List<Warehouse>> =
        sessionWarehouses?.let { Result.success(it) }
            ?: Result.failure(BackendException("Выполните вход в 1С"))

    override suspend fun getDocuments(operation: OperationType, warehouseId: String?): Result<List<BaseDocument>> =
        get<DocumentsResponseDto>(Paths.DOCUMENTS, "operation" to operation.name, "warehouseId" to warehouseId)
            .map { r -> r.documents.map { it.toDomain(operation) } }

    // A null warehouseId is sent as an empty string in the body and is passed to toItem the same
    // way. A reply with no item gives a successful null, not a failure.
    override suspend fun getItemByBarcode(barcode: String, warehouseId: String?): Result<Item?> =
        post<ByBarcodeRequest, ItemByBarcodeResponseDto>(
            Paths.ITEM_BY_BARCODE, ByBarcodeRequest(barcode, warehouseId.orEmpty()),
        ).map { it.item?.toItem(warehouseId.orEmpty()) }

    override suspend fun searchItems(query: String, warehouseId: String?): Result<List<Item>> =
        get<ItemsSearchResponseDto>(Paths.ITEMS_SEARCH, "query" to query, "warehouseId" to warehouseId)
            .map { r -> r.items.map { it.toItem(warehouseId.orEmpty()) } }

    override suspend fun createOperation(submission: OperationSubmission): Result<OperationResult> =
        post<OperationCreateRequestDto, OperationCreateResponseDto>(
            Paths.OPERATIONS, OperationCreateRequestDto.from(submission),
        ).map { it.toDomain() }

    override suspend fun getDiscrepancies(): Result<List<Discrepancy>> =
        get<DiscrepanciesDto>(Paths.DISCREPANCIES).map { r -> r.items.map { it.toDomain() } }

    // The reply is decoded only as a JsonObject and then dropped. A 2xx answer therefore still
    // needs a JSON object body; any other body becomes an "invalid response" failure.
    override suspend fun resolveDiscrepancy(request: DiscrepancyResolution): Result<Unit> =
        post<ResolveDiscrepancyDto, JsonObject>(
            Paths.DISCREPANCY_RESOLVE,
            ResolveDiscrepancyDto(
                request.id, request.type, request.decision, request.reason, request.userId,
                request.replacementItemId,
            ),
        ).map { }

    override suspend fun getReasons(): Result<List<Reason>> =
        get<ReasonsResponseDto>(Paths.REASONS).map { r -> r.reasons.map { it.toDomain() } }

    override suspend fun bindBarcode(itemId: String, barcode: String): Result<Unit> =
        post<BindBarcodeRequest, JsonObject>(Paths.ITEM_BIND_BARCODE, BindBarcodeRequest(itemId, barcode)).map { }

    override suspend fun getPartners(query: String): Result<List<Partner>> =
        get<PartnersResponseDto>(Paths.PARTNERS, "query" to query).map { r -> r.partners.map { it.toDomain() } }

    override suspend fun getPriceTypes(): Result<List<PriceType>> =
        get<PriceTypesResponseDto>(Paths.PRICE_TYPES).map { r -> r.priceTypes.map { it.toDomain() } }

    override suspend fun getItemSeries(itemId: String): Result<List<ItemSeries>> =
        get<ItemSeriesResponseDto>(Paths.ITEM_SERIES, "itemId" to itemId).map { r -> r.series.map { it.toDomain() } }

    // mapCatching turns the BackendException thrown for a missing item into a failed Result
    // instead of letting it escape. alreadyExisted is passed through unchanged.
    override suspend fun createItem(request: CreateItemRequest): Result<CreatedItem> =
        post<CreateItemRequestDto, CreateItemResponseDto>(
            Paths.ITEM_CREATE,
            CreateItemRequestDto(request.name, request.barcode, request.article, request.warehouseId),
        ).mapCatching { r ->
            val item = r.item ?: throw BackendException("1С не вернула созданный товар")
            CreatedItem(item.toItem(request.warehouseId), r.alreadyExisted)
        }

    // A null lineNumber is left out of the query. The file goes up as the raw request body typed
    // image/jpeg, which makes request send a POST, and the reply text is ignored.
    override suspend fun uploadPhoto(transactionId: String, photo: File, lineNumber: Int?): Result<Unit> {
        val url = url(Paths.PHOTOS, "transactionId" to transactionId, "lineNumber" to lineNumber?.toString(),
            "fileName" to photo.name)
        return request(url, photo.asRequestBody("image/jpeg".toMediaType())) { }
    }

    override suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> =
        post<ChangePasswordRequestDto, JsonObject>(
            Paths.CHANGE_PASSWORD, ChangePasswordRequestDto(currentPassword, newPassword),
        ).map { }

    override suspend fun getManagedUsers(): Result<List<ManagedUserDto>> =
        get<ManagedUsersResponseDto>(Paths.USERS).map { it.users }

    override suspend fun saveManagedUser(request: SaveUserRequestDto): Result<ManagedUserDto> =
        post<SaveUserRequestDto, ManagedUserResponseDto>(Paths.USER_SAVE, request).map { it.user }

    override suspend fun resetManagedPassword(login: String, temporaryPassword: String): Result<Unit> =
        post<ResetPasswordRequestDto, JsonObject>(
            Paths.USER_RESET_PASSWORD, ResetPasswordRequestDto(login, temporaryPassword),
        ).map { }

    override suspend fun getItemMovements(itemId: String, limit: Int): Result<List<ItemMovement>> =
        get<ItemMovementsResponseDto>(Paths.ITEM_MOVEMENTS, "itemId" to itemId, "limit" to limit.toString())
            .map { r -> r.movements.map { it.toDomain() } }

    // --- HTTP ---------------------------------------------------------------------------------

    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, String?>): Result<T> =
        request(url(path, *query), null) { json.decodeFromString<T>(it) }

    // Bodies are encoded with encodeDefaults on, so properties left at their default values are
    // still sent.
    private suspend inline fun <reified B, reified T> post(path: String, body: B): Result<T> =
        request(url(path), json.encodeToString(body).toRequestBody(JSON)) { json.decodeFromString<T>(it) }

    private fun url(path: String, vararg query: Pair<String, String?>): HttpUrl =
        "$base/$path".toHttpUrl().newBuilder().apply {
            // Null values are skipped rather than sent as empty parameters. addQueryParameter
            // percent-encodes the rest, so spaces and Cyrillic text reach the service intact.
            query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) }
        }.build()

    /** A null body makes a GET, any other a POST. */
    private suspend fun <T> request(url: HttpUrl, body: RequestBody?, decode: (String) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                val rb = Request.Builder().url(url)
                if (body != null) rb.post(body)
                // The token is read when each request is built. Calls made before auth, or while
                // the stored token is blank, go out without an Authorization header.
                token?.takeIf { it.isNotBlank() }?.let { rb.header("Authorization", "Bearer $it") }
                client.newCall(rb.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Any non-2xx status becomes a failure whose text comes from errorText. The
                    // body is read to a string first so errorText can look inside it.
                    if (!resp.isSuccessful) {
                        Result.failure(BackendException(errorText(resp.code, text)))
                    } else {
                        Result.success(decode(text))
                    }
                }
            } catch (e: IOException) {
                // I/O problems such as refused connections or timeouts are the only failures
                // flagged isNetwork. The exception message is kept, or the class name when the
                // message is null.
                Result.failure(BackendException("Нет связи с 1С: ${e.message ?: e.javaClass.simpleName}", e, isNetwork = true))
            } catch (e: SerializationException) {
                // SerializationException extends IllegalArgumentException, so it has to be caught
                // before the broader clause below to get its own message.
                Result.failure(BackendException("Некорректный ответ 1С", e))
            } catch (e: IllegalArgumentException) {
                Result.failure(BackendException("Некорректный ответ 1С: ${e.message}", e))
            }
        }

    private fun errorText(code: Int, body: String): String {
        // The body is parsed as a JSON object and its error field is used, else its message field.
        // If the body is not JSON, or the field is not a primitive, runCatching returns null.
        val fromBody = runCatching {
            val errorJson = json.decodeFromString<JsonObject>(body)
            (errorJson["error"] ?: errorJson["message"])?.jsonPrimitive?.content
        }.getOrNull()
        // A 401 whose body has an error field shows that text. A 401 with an empty body shows the
        // login-required text. A 502 with an HTML page falls through to the generic text
        // containing HTTP 502.
        return when {
            !fromBody.isNullOrBlank() -> fromBody
            code == HttpURLConnection.HTTP_UNAUTHORIZED -> "Требуется вход в 1С"
            else -> "Ошибка 1С (HTTP $code)"
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * ignoreUnknownKeys lets replies carry fields the DTOs lack, and isLenient accepts loosely
         * formatted JSON.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }
        /**
         * One client serves all instances: 10 seconds to connect and 60 seconds to wait for
         * response data.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
