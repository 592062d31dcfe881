/*
 * Persists a license activation token and a last-seen timestamp in a Preferences DataStore named
 * "license". Reads take the first emission of the store's data flow, and writes go through atomic
 * edit transactions.
 */
package com.lorvotix.mobile1c.core.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The property delegate keeps one DataStore per process for this file name, because opening a
 * second store on the same file is not allowed.
 */
private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "license")

/**
 * Persistence хранилище лицензии поверх DataStore. Сохраняет два поля:
 *
 * - [token] — raw токен активации.
 * - [lastSeenMillis] — сохранённая отметка времени в миллисекундах, 0 если ещё не задана.
 */
class LicenseStore(private val context: Context) {

    // Returns null until saveToken runs, and again after clearToken.
    suspend fun token(): String? = context.licenseDataStore.data.first()[Keys.TOKEN]

    suspend fun saveToken(token: String) {
        context.licenseDataStore.edit { prefs -> prefs[Keys.TOKEN] = token }
    }

    suspend fun clearToken() {
        context.licenseDataStore.edit { prefs -> prefs.remove(Keys.TOKEN) }
    }

    suspend fun lastSeenMillis(): Long = context.licenseDataStore.data.first()[Keys.LAST_SEEN] ?: 0L

    suspend fun setLastSeenMillis(value: Long) {
        context.licenseDataStore.edit { prefs -> prefs[Keys.LAST_SEEN] = value }
    }

    private object Keys {
        /**
         * These strings are the stored key names, so renaming one would lose values saved under
         * the old name.
         */
        val TOKEN = stringPreferencesKey("activation_token")
        val LAST_SEEN = longPreferencesKey("last_seen_millis")
    }

}
