package com.lorvotix.mobile1c.core.security

import android.content.Context

/**
 * Saved login and password for the automatic login and the retry worker. The password must be
 * sent again, so it is kept recoverable in the app's private preferences (MODE_PRIVATE).
 */
class CredentialStore(context: Context) {
    data class Credentials(val login: String, val password: String)

    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun load(): Credentials? {
        val login = prefs.getString(KEY_LOGIN, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return Credentials(login, password)
    }

    fun save(login: String, password: String) {
        prefs.edit().putString(KEY_LOGIN, login).putString(KEY_PASSWORD, password).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_LOGIN = "login"
        const val KEY_PASSWORD = "password"
    }
}
