/*
 * Persists the app settings in a preferences DataStore and exposes them as a Flow of Settings,
 * where missing keys fall back to the Settings defaults. Each save method edits only its own keys
 * in one transaction, so other stored values are kept. current() reads one snapshot from that
 * flow. clearSession removes token, name and role but keeps login, so isAuthorized becomes false
 * while the last login stays.
 */
package ru.talterix.parts.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives a single DataStore for the "settings" file, and all reads and writes go
 * through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Хранилище настроек на DataStore. */
class SettingsStore(private val context: Context) {

    private object Keys {
        val BASE = stringPreferencesKey("base_url")
        val TOKEN = stringPreferencesKey("token")
        val LOGIN = stringPreferencesKey("login")
        val NAME = stringPreferencesKey("full_name")
        val ROLE = stringPreferencesKey("role")
        val SYNCED = stringPreferencesKey("synced_at")
        val SYNCED_MS = longPreferencesKey("synced_at_ms")
    }

    val flow: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            baseUrl = (p[Keys.BASE] ?: Settings().baseUrl).trimEnd('/'),
            token = p[Keys.TOKEN] ?: "",
            login = p[Keys.LOGIN] ?: "",
            fullName = p[Keys.NAME] ?: "",
            role = p[Keys.ROLE] ?: "",
            syncedAt = p[Keys.SYNCED] ?: "",
            syncedAtMillis = p[Keys.SYNCED_MS] ?: 0L,
        )
    }

    suspend fun current(): Settings = flow.first()

    suspend fun saveServer(url: String) =
        context.dataStore.edit { it[Keys.BASE] = url.trim().trimEnd('/') }

    suspend fun saveSession(token: String, login: String, fullName: String, role: String) =
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.LOGIN] = login
            it[Keys.NAME] = fullName
            it[Keys.ROLE] = role
        }

    suspend fun saveSync(iso: String) =
        context.dataStore.edit {
            it[Keys.SYNCED] = iso
            // Records the device clock at save time, independent of the iso string.
            it[Keys.SYNCED_MS] = System.currentTimeMillis()
        }

    suspend fun clearSession() =
        context.dataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.NAME)
            it.remove(Keys.ROLE)
        }
}
