/*
 * Holds a signed-in user's login, name and role; the role string yields a Russian display label
 * and two permission flags.
 */
package ru.talterix.parts.data.model

data class Account(
    val login: String,
    val fullName: String,
    val role: String,
) {
    /**
     * An unrecognised role is shown as its raw string.
     */
    val roleLabel: String
        get() = when (role) {
            "engineer" -> "инженер"
            "manager" -> "руководитель"
            "storekeeper" -> "кладовщик"
            "admin" -> "администратор"
            else -> role
        }

    /**
     * Only the storekeeper and admin roles get this.
     */
    val canReceive: Boolean
        get() = role == "storekeeper" || role == "admin"

    val canForceNegative: Boolean
        get() = role == "storekeeper" || role == "admin"
}
