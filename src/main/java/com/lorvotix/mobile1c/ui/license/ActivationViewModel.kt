/*
 * Holds the license screen's state for Compose: the form fields, a status message and a busy flag.
 * There are two ways in. A scanned token goes through activate, and the online form goes through
 * activateOnline, which first exchanges the form data for a token. Both paths end in applyToken,
 * which passes the token to licenseManager and turns the verifier result into a message. The busy
 * flag is set before each coroutine starts and cleared when it finishes, so any request made
 * meanwhile is ignored. Editing any field clears the current message.
 */
package com.lorvotix.mobile1c.ui.license

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.license.LicenseActivationClient
import com.lorvotix.mobile1c.core.license.LicenseManager
import com.lorvotix.mobile1c.core.license.LicenseState
import com.lorvotix.mobile1c.core.license.LicenseVerifier
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Экран лицензии. Два способа активации:
 * - токен со сканера (строка с префиксом EAMLIC1.)
 * - онлайн: код продавца + email (+ БИН)
 */
class ActivationViewModel(
    private val licenseManager: LicenseManager,
    private val scannerHub: ScannerHub,
    private val activationClient: LicenseActivationClient,
    private val settings: SettingsStore,
) : ViewModel() {

    val deviceCode: String = licenseManager.deviceCode
    val state: StateFlow<LicenseState> = licenseManager.state

    var sellerCode by mutableStateOf("")
        private set

    var email by mutableStateOf("")
        private set

    var bin by mutableStateOf("")
        private set

    var message by mutableStateOf<ActivationMessage?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    /**
     * Loading and scanner collection run in separate coroutines, so the endless collect does not
     * wait for load; both are cancelled with viewModelScope.
     */
    init {
        viewModelScope.launch { licenseManager.load() }
        viewModelScope.launch {
            // The prefix test uses the trimmed text, but the raw text is passed on unchanged, so "
            // EAMLIC1.x" matches. Scans that arrive while busy are dropped by activate.
            scannerHub.events.collect { event ->
                if (event.raw.trim().startsWith("EAMLIC1.")) activate(event.raw)
            }
        }
    }

    fun onSellerCodeChange(v: String) { sellerCode = v; message = null }
    fun onEmailChange(v: String) { email = v; message = null }
    fun onBinChange(v: String) { bin = v; message = null }

    /** Онлайн-активация по коду продавца. При успехе полученный токен уходит в общий путь валидации. */
    fun activateOnline() {
        if (busy) return
        // Normalized before sending, so " ab12 " becomes "AB12".
        val code = sellerCode.trim().uppercase()
        val mail = email.trim()
        if (code.isEmpty()) {
            message = ActivationMessage("Введите код продавца", isError = true)
            return
        }
        if (!mail.contains("@") || mail.substringAfter("@").contains(".").not()) {
            message = ActivationMessage("Введите корректный email (нужен для восстановления)", isError = true)
            return
        }
        // Set synchronously, before the launch, so a second tap returns at the busy check even if
        // the coroutine has not started yet.
        busy = true
        viewModelScope.launch {
            // Reads the setting's current value once, and null becomes empty.
            val baseUrl = settings.licenseApiUrl.first().orEmpty()
            if (baseUrl.isBlank()) {
                message = ActivationMessage("Не задан адрес сервера лицензий (Настройки)", isError = true)
                busy = false
                // Cleared here because this early return skips the reset at the end.
                return@launch
            }
            when (val response = activationClient.activate(baseUrl, code, deviceCode, mail, bin.trim())) {
                is LicenseActivationClient.Result.Success -> applyToken(response.token)
                is LicenseActivationClient.Result.Failure ->
                    message = ActivationMessage("Активация не удалась: ${response.message}", isError = true)
            }
            busy = false
        }
    }

    fun activate(token: String) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            applyToken(token)
            busy = false
        }
    }

    /**
     * On success only sellerCode is reset; email and bin stay filled.
     */
    private suspend fun applyToken(token: String) {
        when (val result = licenseManager.activate(token)) {
            is LicenseVerifier.Result.Valid -> {
                sellerCode = ""
                message = ActivationMessage("Лицензия активирована", isError = false)
            }
            is LicenseVerifier.Result.Invalid ->
                message = ActivationMessage(result.reason, isError = true)
        }
    }
}
