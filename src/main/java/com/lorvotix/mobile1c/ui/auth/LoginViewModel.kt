/*
 * Holds the login form's Compose state and signs in through the backend, either once from stored
 * credentials or from the typed fields. Both paths go through authenticate. It sets loading, calls
 * backend.auth with deviceCode in viewModelScope, and on success saves the credentials, stores the
 * session and passes mustChangePassword to the caller's callback. Editing either field clears the
 * error.
 */
package com.lorvotix.mobile1c.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.security.CredentialStore
import com.lorvotix.mobile1c.core.session.SessionManager
import kotlinx.coroutines.launch

class LoginViewModel(
    private val backend: OperationBackend,
    private val sessionManager: SessionManager,
    private val credentialStore: CredentialStore,
    val deviceCode: String,
) : ViewModel() {
    /**
     * Set before credentialStore.load, so auto login is tried at most once per view model, even
     * when nothing is stored.
     */
    private var autoLoginAttempted = false

    var login by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun tryAutoLogin(onSuccess: (Boolean) -> Unit) {
        if (autoLoginAttempted || loading) return
        autoLoginAttempted = true
        val credentials = credentialStore.load() ?: return
        login = credentials.login
        password = credentials.password
        authenticate(credentials.login, credentials.password, onSuccess, automatic = true)
    }

    fun onLoginChange(value: String) { login = value; error = null }
    fun onPasswordChange(value: String) { password = value; error = null }

    fun submit(onSuccess: (Boolean) -> Unit) {
        if (loading) return
        // The blank check runs on the untrimmed login, so "  " is rejected. " ivan " passes and is
        // sent as "ivan", while the password is never trimmed.
        if (login.isBlank() || password.isBlank()) {
            error = "Введите логин и пароль"
            return
        }
        authenticate(login.trim(), password, onSuccess, automatic = false)
    }

    private fun authenticate(user: String, secret: String, onSuccess: (Boolean) -> Unit, automatic: Boolean) {
        // Set before the coroutine starts, so a second submit or tryAutoLogin returns at its
        // loading guard.
        loading = true
        error = null
        viewModelScope.launch {
            val result = backend.auth(user, secret, deviceCode)
            loading = false
            result
                .onSuccess {
                    // Credentials are saved only after a successful auth, which lets a later
                    // tryAutoLogin reuse them.
                    credentialStore.save(user, secret)
                    sessionManager.set(it)
                    onSuccess(it.mustChangePassword)
                }
                .onFailure {
                    // The backend's message wins; the fallback text depends on whether the attempt
                    // was automatic.
                    error = if (automatic) it.message ?: "Автоматический вход не выполнен" else it.message ?: "Ошибка входа"
                }
        }
    }
}
