/*
 * Pairs a message text with one of four kinds.
 */
package ru.talterix.parts.ui

data class Banner(val text: String, val kind: Kind) {
    enum class Kind { OK, ERROR, INFO, QUEUED }
}
