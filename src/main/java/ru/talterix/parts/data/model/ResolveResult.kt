/*
 * Holds a lookup result: a matched part or candidates, parsed MPN, suggested quantity and an
 * offline flag.
 */
package ru.talterix.parts.data.model

data class ResolveResult(
    val code: String,
    val confidence: String,
    val part: Part?,
    val candidates: List<Part>,
    val suggestedQty: Double?,
    val parsedMpn: String?,
    val offline: Boolean = false,
)
