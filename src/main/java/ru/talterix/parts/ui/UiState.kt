/*
 * Holds one immutable snapshot of the screen: settings, the active tab, status flags and separate
 * field groups for receiving, issuing and searching, all empty by default. Two derived properties
 * are read from this state.
 */
package ru.talterix.parts.ui

import ru.talterix.parts.data.Settings
import ru.talterix.parts.data.model.Account
import ru.talterix.parts.data.model.Part
import ru.talterix.parts.data.model.ResolveResult

/**
 * Quantities are kept as raw strings. isNewPart is true only when a resolve result exists with
 * neither a part nor candidates, so a null result does not count as a new part.
 */
data class UiState(
    val settings: Settings = Settings(),
    val tab: Tab = Tab.RECEIVE,
    val busy: Boolean = false,
    val banner: Banner? = null,
    val online: Boolean = true,

    // приём
    val inCode: String = "",
    val inResolved: ResolveResult? = null,
    val inQty: String = "",
    val inName: String = "",
    val inManufacturer: String = "",

    // выдача
    val outQuery: String = "",
    val outCandidates: List<Part> = emptyList(),
    val outPart: Part? = null,
    val outQty: String = "",
    val outReason: String = "",
    val outShortage: Pair<Double, Double>? = null,

    // наименования
    val query: String = "",
    val results: List<Part> = emptyList(),
    val resultsOffline: Boolean = false
) {
    /** Код не найден — автоматически режим «новая позиция». */
    val isNewPart: Boolean get() = inResolved != null && inResolved.part == null && inResolved.candidates.isEmpty()

    /** Кто вошёл: от роли зависит, что можно делать. */
    val account: Account get() = Account(settings.login, settings.fullName, settings.role)
}
