package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.Warehouse
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.Json

/**
 * Мастер-данные из выгрузки 1С (eam_master_data.json: [MasterDataFileDto]).
 *
 * Пароли: в выгрузке лежат только хеши ([UserDto.passwordHash], [UserDto.salt], [UserDto.pinHash]).
 * Принятая схема: hex(SHA-256(UTF-8(salt + секрет))), без учёта регистра hex; без соли — просто
 * SHA-256 секрета. Так хеш можно посчитать и в 1С (ХешированиеДанных, SHA256), и здесь без
 * сторонних библиотек, а соль (необязательная в DTO) просто приписывается спереди. PIN проверяется
 * той же схемой: экран входа имеет одно поле, и оператор может ввести в него PIN вместо пароля.
 */
class JsonMasterDataSource private constructor(private val file: MasterDataFileDto) : MasterDataSource {

    val generatedAt: String get() = file.metadata.generatedAt
    val expiresAt: String get() = file.metadata.expiresAt
    val organizationId: String get() = file.metadata.organizationId

    private val userDtos = file.data.users
    private val userList = userDtos.map { it.toMasterUser() }
    private val partnerList = file.data.partners.map { it.toDomain() }
    private val entitlements = file.data.settings.let { s ->
        Entitlements(
            licenseType = s?.license?.licenseType ?: "START",
            activeModules = s?.license?.activeModules.orEmpty(),
            features = s?.features?.toDomain() ?: Entitlements().features,
        )
    }

    /** A blank expiresAt never expires. */
    fun isExpired(now: OffsetDateTime = OffsetDateTime.now()): Boolean =
        expiresAt.isNotBlank() && parseMoment(expiresAt).isBefore(now)

    override fun warehouses(): List<Warehouse> = file.data.warehouses
    override fun items(): List<Item> = file.data.nomenclature
    override fun users(): List<MasterUser> = userList
    override fun documents(): List<BaseDocument> = file.data.documents
    override fun entitlements(): Entitlements = entitlements
    override fun partners(): List<Partner> = partnerList

    override fun verifyCredentials(login: String, password: String): Boolean {
        val user = userDtos.firstOrNull { it.login.equals(login, ignoreCase = true) } ?: return false
        return secretMatches(user, password)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Throws on malformed JSON, a missing metadata/data section or an unreadable expiresAt. */
        fun parse(text: String): JsonMasterDataSource {
            val dto = json.decodeFromString(MasterDataFileDto.serializer(), text)
            if (dto.metadata.expiresAt.isNotBlank()) parseMoment(dto.metadata.expiresAt)
            return JsonMasterDataSource(dto)
        }

        /** Whether [secret] is the user's password or PIN under the scheme in the class comment. */
        fun secretMatches(user: UserDto, secret: String): Boolean {
            val hash = hashSecret(secret, user.salt)
            return (user.passwordHash.isNotBlank() && user.passwordHash.equals(hash, ignoreCase = true)) ||
                (!user.pinHash.isNullOrBlank() && user.pinHash.equals(hash, ignoreCase = true))
        }

        /** hex(SHA-256(salt + secret)); see the class comment. */
        fun hashSecret(secret: String, salt: String?): String =
            MessageDigest.getInstance("SHA-256")
                .digest(((salt ?: "") + secret).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** ISO date-time with offset, or a plain date (valid through that day, UTC). */
        private fun parseMoment(s: String): OffsetDateTime =
            runCatching { OffsetDateTime.parse(s) }.getOrElse {
                LocalDate.parse(s).plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC)
            }
    }
}
