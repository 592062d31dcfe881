/*
 * Holds the state of a Compose password-change form and submits it. Each setter also clears the
 * shown error. submit checks the new password locally, then calls the backend on viewModelScope.
 * On success it re-saves the stored login with the new password before calling done.
 */
package com.lorvotix.mobile1c.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.security.CredentialStore
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val backend: OperationBackend,
    private val credentials: CredentialStore,
) : ViewModel() {
    /**
     * Prefilled from the stored credentials; empty when none are stored.
     */
    var current by mutableStateOf(credentials.load()?.password.orEmpty())
        private set
    var next by mutableStateOf("")
        private set
    var repeat by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set

    fun current(value: String) { current = value; error = null }
    fun next(value: String) { next = value; error = null }
    fun repeat(value: String) { repeat = value; error = null }

    fun submit(done: () -> Unit) {
        // Checks run in this order, so "abc" reports the length error even when the repeat field
        // differs.
        if (next.length < 8) {
            error = "Новый пароль должен содержать не менее 8 символов"
            return
        }
        if (next != repeat) {
            error = "Пароли не совпадают"
            return
        }
        loading = true
        viewModelScope.launch {
            backend.changePassword(current, next)
                .onSuccess {
                    // Storage is updated only when credentials already exist; done runs either
                    // way.
                    credentials.load()?.let { credentials.save(it.login, next) }
                    loading = false
                    done()
                }
                .onFailure {
                    loading = false
                    // Falls back to the generic text when the failure carries no message.
                    error = it.message ?: "Не удалось сменить пароль"
                }
        }
    }
}
