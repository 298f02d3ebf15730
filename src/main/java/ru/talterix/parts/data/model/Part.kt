/*
 * Describes a catalogue part with its current balance, and derives a short Russian unit label and
 * a low-stock flag.
 */
package ru.talterix.parts.data.model

data class Part(
    val id: Int,
    val mpn: String?,
    val name: String,
    val manufacturer: String?,
    val pkg: String?,
    val unit: String,
    val minQty: Double,
    val storageNote: String?,
    val balance: Double,
) {
    /**
     * Any unit other than meter, gram or set, including unknown ones, gets the "шт" label.
     */
    val unitLabel: String
        get() = when (unit) {
            "meter" -> "м"
            "gram" -> "г"
            "set" -> "компл"
            else -> "шт"
        }

    /**
     * A minQty of zero or less turns the check off. For example, minQty 5 with balance 3 is low.
     */
    val isLow: Boolean
        get() = minQty > 0 && balance < minQty
}
