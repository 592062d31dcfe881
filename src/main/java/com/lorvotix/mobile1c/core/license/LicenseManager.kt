package com.lorvotix.mobile1c.core.license

import java.time.OffsetDateTime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Менеджер лицензии. Хранит активационный токен, проверяет
 * его через [LicenseVerifier], отслеживает откат системных часов.
 */
class LicenseManager(
    private val store: LicenseStore,
    val deviceCode: String,
) {
    private val _state = MutableStateFlow(LicenseState())
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    /** Инициализация: читаем токен из хранилища, выполняем часовой чек, эвалюируем. */
    suspend fun load() {
        val now = System.currentTimeMillis()
        // The clock check runs before the token is read, so the mark advances even when no token
        // is stored.
        val tampered = checkAndUpdateClock(now)
        val token = store.token()
        _state.value = if (token == null) {
            LicenseState(status = LicenseState.Status.NONE, timeTampered = tampered)
        } else {
            evaluate(token, now, tampered)
        }
    }

    /** Активация новым токеном. Возвращает результат [LicenseVerifier.verify] без побочных эффектов при ошибке. */
    suspend fun activate(token: String): LicenseVerifier.Result {
        val now = System.currentTimeMillis()
        val result = LicenseVerifier.verify(token.trim(), deviceCode)
        // An invalid token leaves both the store and the state unchanged.
        if (result is LicenseVerifier.Result.Valid) {
            store.saveToken(token.trim())
            // Обновляем high-water mark.
            val hwm = store.lastSeenMillis()
            // maxOf keeps an activation on a behind-running clock from lowering the mark.
            store.setLastSeenMillis(maxOf(now, hwm))
            // A successful activation clears the rollback flag.
            _state.value = activeLicense(result.payload, now, hwmRollback = false)
        }
        return result
    }

    /** Сбросить лицензию: удалить токен из хранилища. */
    suspend fun deactivate() {
        store.clearToken()
        _state.value = LicenseState(LicenseState.Status.NONE)
    }

    /**
     * Попытаться обновить токен через переданный источник [fetch].
     * При успехе — активирует новый токен и возвращает true.
     * Если токена нет, [fetch] вернул null или новый токен некорректен — вернёт false.
     */
    suspend fun renew(fetch: suspend (token: String) -> String?): Boolean {
        val current = store.token() ?: return false
        val newToken = fetch(current) ?: return false
        // If the new token is rejected, the old one stays stored.
        return activate(newToken) is LicenseVerifier.Result.Valid
    }

    // region private helpers

    private fun evaluate(token: String, now: Long, hwmRollback: Boolean): LicenseState =
        when (val r = LicenseVerifier.verify(token, deviceCode)) {
            is LicenseVerifier.Result.Valid ->
                activeLicense(r.payload, now, hwmRollback)
            is LicenseVerifier.Result.Invalid ->
                LicenseState(
                    status = LicenseState.Status.INVALID,
                    reason = r.reason,
                    timeTampered = hwmRollback,
                )
        }

    private fun activeLicense(
        payload: ActivationPayload,
        now: Long,
        hwmRollback: Boolean,
    ): LicenseState {
        // A missing or unparseable date counts as not expired. Expiry only adds a reason and the
        // status stays ACTIVE.
        val expiredLocally = payload.updatesUntil?.let { updatesUntilStr ->
            runCatching {
                OffsetDateTime.parse(updatesUntilStr).toInstant().toEpochMilli()
            }.getOrNull()?.let { expiryMs -> now > expiryMs }
        } ?: false

        return LicenseState(
            status = LicenseState.Status.ACTIVE,
            payload = payload,
            reason = if (expiredLocally)
                "Подписка на обновления истекла — приложение работает, новые версии не приходят"
            else
                null,
            timeTampered = hwmRollback,
            updatesUntil = payload.updatesUntil,
            updatesExpired = expiredLocally,
        )
    }

    /**
     * High-water mark: если текущее время меньше последнего зафиксированного — часы откатили.
     * Допуск [TOLERANCE_MS].
     * Возвращает true если обнаружен откат.
     */
    private suspend fun checkAndUpdateClock(now: Long): Boolean {
        val hwm = store.lastSeenMillis()
        // A rollback counts only once a mark exists and the clock is more than two minutes behind
        // it. For example, with a mark of 1_000_000 and now at 870_000, 870_000 + 120_000 <
        // 1_000_000, so it is a rollback.
        val rollback = hwm > 0 && (now + TOLERANCE_MS < hwm)
        // The mark only moves forward, so after a rollback the flag keeps being raised until the
        // clock passes the old mark again.
        if (now > hwm) store.setLastSeenMillis(now)
        return rollback
    }

    // endregion

    private companion object {
        /** Допустимая погрешность часов: 2 минуты. */
        const val TOLERANCE_MS = 2 * 60 * 1000L
    }
}
