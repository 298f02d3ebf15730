/*
 * Reports an operation's result: part name, unit label, resulting balance and two creation flags.
 */
package ru.talterix.parts.data.model

data class Outcome(
    val partName: String,
    val unitLabel: String,
    val balanceAfter: Double,
    val created: Boolean,
    val partCreated: Boolean,
)
