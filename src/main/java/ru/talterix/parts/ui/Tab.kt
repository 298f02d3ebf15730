/*
 * The four tabs; UiState starts on RECEIVE by default.
 */
package ru.talterix.parts.ui

enum class Tab { RECEIVE, ISSUE, SEARCH, QUEUE }
