package com.lorvotix.mobile1c.ui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.HealthDto
import com.lorvotix.mobile1c.core.data.db.DraftDao
import com.lorvotix.mobile1c.core.license.LicenseManager
import com.lorvotix.mobile1c.core.license.LicenseState
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.security.CredentialStore
import com.lorvotix.mobile1c.core.session.SessionManager
import com.lorvotix.mobile1c.core.util.compareVersions
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainMenuViewModel(
    private val sessionManager: SessionManager,
    private val licenseManager: LicenseManager,
    private val credentialStore: CredentialStore,
    draftDao: DraftDao,
    /** Рабочий склад смены. */
    private val workingWarehouseId: String? = null,
    /** Сверка версий с расширением. На null или ошибку предупреждение НЕ показывается. */
    private val healthCheck: suspend () -> HealthDto? = { null },
    private val appVersionName: String = "",
    /** Обновление офлайн-кэша из 1С; ошибка гасится. */
    private val cacheRefresh: suspend () -> Unit = {},
) : ViewModel() {

    val session: StateFlow<Session?> = sessionManager.session
    val license: StateFlow<LicenseState> = licenseManager.state
    // The initial value is 0 until the DAO emits. Collection stays alive 5 s after the last
    // subscriber leaves.
    val pendingCount: StateFlow<Int> = draftDao.observePendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // Only the health check in init sets this value.
    var versionWarning: VersionWarning? by mutableStateOf(null)
        private set

    init {
        // The three launches run concurrently, with no order between license load, cache refresh
        // and health check.
        viewModelScope.launch { licenseManager.load() }
        // Офлайн-кэш: обновить в фоне.
        viewModelScope.launch { runCatching { cacheRefresh() } }
        viewModelScope.launch {
            // A null result or a thrown error leaves versionWarning null, so no warning is shown.
            val health = runCatching { healthCheck() }.getOrNull() ?: return@launch
            // Only the first matching case is reported, so an API mismatch hides outdated-version
            // warnings. A blank version skips its own check.
            versionWarning = when {
                // Контракт главнее версии: api_version расширения обязан совпасть с поддерживаемым.
                health.apiVersion != null && health.apiVersion != SUPPORTED_API_VERSION ->
                    VersionWarning.ApiIncompatible(health.apiVersion, SUPPORTED_API_VERSION)
                // Расширение старее минимального.
                health.version.isNotBlank() && compareVersions(health.version, MIN_EXTENSION_VERSION) < 0 ->
                    VersionWarning.ExtensionOutdated(health.version, MIN_EXTENSION_VERSION)
                // Приложение старее минимального по /health.
                !health.minAppVersion.isNullOrBlank() && appVersionName.isNotBlank() &&
                    compareVersions(appVersionName, health.minAppVersion) < 0 ->
                    VersionWarning.AppOutdated(health.minAppVersion)
                else -> null
            }
        }
    }

    fun logout() {
        credentialStore.clear()
        sessionManager.clear()
    }

    /**
     * Имя рабочего склада по его id среди складов сессии.
     * Нет/не найден id — первый из доступных.
     */
    fun workingWarehouseName(session: Session): String {
        // No matching id falls back to the first warehouse. An empty list falls back to the fixed
        // text.
        return session.warehouses.firstOrNull { it.id == workingWarehouseId }?.name
            ?: session.warehouses.firstOrNull()?.name
            ?: "Склад не выбран"
    }

    companion object {
        /** Минимально поддерживаемая версия расширения 1С. */
        const val MIN_EXTENSION_VERSION = "0.5.0"

        /** Версия контракта с расширением, под которую написано приложение. /health должен её отдавать. */
        const val SUPPORTED_API_VERSION = 1
    }
}
