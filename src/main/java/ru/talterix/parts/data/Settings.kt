package ru.talterix.parts.data

/** Настройки приложения, которые переживают перезапуск. */
data class Settings(
    val baseUrl: String = "https://warehouse.example",
    val token: String = "",
    val login: String = "",
    val fullName: String = "",
    val role: String = "",
    val syncedAt: String = "",   // ISO-отметка
    val syncedAtMillis: Long = 0,// когда реально синхронизировалось
) {
    val isAuthorized: Boolean get() = token.isNotBlank()
}
