/*
 * Drives the screens of a parts stock app: login, catalog sync, receiving by scanned code, issuing
 * by search, free search and the pending-operations queue. All screen data sits in one UiState
 * held in a MutableStateFlow, and every change makes a copied value through set. Actions mark
 * busy, do their suspending work in viewModelScope, then clear busy and report through a Banner.
 * Receipts and issues become PendingOp records passed to app.operations.enqueue; the code treats a
 * retryable failure as "queued" and a non-retryable one as an error to show.
 */
package ru.talterix.parts.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.talterix.parts.PartsApp
import ru.talterix.parts.data.LabelParser
import ru.talterix.parts.data.db.OpKind
import ru.talterix.parts.data.db.PendingOp
import ru.talterix.parts.data.model.ApiResult
import ru.talterix.parts.data.model.Part

class MainViewModel(private val app: PartsApp) : ViewModel() {

    /**
     * The only writable copy of the state; the UI sees it through the read-only state below.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    val pendingCount: Flow<Int> = app.operations.pendingCount
    val failedCount: Flow<Int> = app.operations.failedCount
    val queue: Flow<List<PendingOp>> = app.operations.recent
    val partCount: Flow<Int> = app.catalog.partCount

    init {
        // Подхватываем сохранённые настройки при старте и при каждой подмене.
        viewModelScope.launch {
            // Each emitted settings value replaces only the settings field, so the rest of the
            // screen state stays as it is.
            app.settings.flow.collect { s -> _state.value = _state.value.copy(settings = s) }
        }
        // Mirrors the API's connectivity flag into the state for as long as the view model lives.
        viewModelScope.launch { app.api.online.collect { on -> set { copy(online = on) } } }
    }

    /**
     * Every state change is a read, a copy through the block, then a write back. The coroutines
     * here resume on viewModelScope's main dispatcher, so they call it from the main thread.
     */
    private fun set(block: UiState.() -> UiState) { _state.value = _state.value.block() }

    fun banner(text: String, kind: Banner.Kind) = set { copy(banner = Banner(text, kind)) }
    fun dismissBanner() = set { copy(banner = null) }

    /**
     * Switching tabs also drops the banner, so a message from one tab does not show up on another.
     */
    fun goto(tab: Tab) = set { copy(tab = tab, banner = null) }

    /** Позиция, выбранная в поиске, открывается на вкладке списания. */
    fun onPartSelected(part: Part) { pickOut(part); goto(Tab.ISSUE) }

    // --- Логин ---------------------------------------------------------------

    fun saveServer(url: String) = viewModelScope.launch { app.settings.saveServer(url) }

    /**
     * Blank fields stop here with only a banner, so busy is never set for them. onDone reports
     * true only after a successful login.
     */
    fun login(login: String, secret: String, onDone: (Boolean) -> Unit) {
        if (login.isBlank() || secret.isBlank()) {
            banner("Заполните логин и пароль", Banner.Kind.ERROR); return
        }
        set { copy(busy = true, banner = null) }
        viewModelScope.launch {
            // The login is trimmed and the password is sent as typed.
            when (val r = app.api.login(login.trim(), secret)) {
                is ApiResult.Success -> {
                    set { copy(busy = false) }
                    // syncCatalog launches its own job and is not awaited, so onDone(true) runs
                    // without waiting for the catalog download.
                    syncCatalog()
                    onDone(true)
                }
                is ApiResult.Failure -> {
                    set { copy(busy = false) }
                    banner(r.message, Banner.Kind.ERROR)
                    onDone(false)
                }
            }
        }
    }

    /**
     * Only the stored session is cleared here; UiState keeps its current values.
     */
    fun logout() = viewModelScope.launch { app.settings.clearSession() }

    // --- Каталог ------------------------------------------------------------

    /** То же, что фоновый SyncWorker, но сейчас: дослать очередь, затем обновить каталог. */
    fun syncNow() = viewModelScope.launch {
        // flush is awaited first, so queued operations are sent before the catalog sync job
        // starts.
        app.operations.flush()
        syncCatalog()
    }

    fun syncCatalog() = viewModelScope.launch {
        // A negative count means the sync failed. For example, 120 gives "Каталог обновлён: 120
        // позиций". Both outcomes use the INFO banner kind.
        val n = app.catalog.sync()
        if (n >= 0) banner("Каталог обновлён: $n позиций", Banner.Kind.INFO)
        else banner("Каталог обновить не удалось — работаю по локальной копии", Banner.Kind.INFO)
    }

    // --- Приёмка ------------------------------------------------------------

    fun setInCode(code: String) = set { copy(inCode = code) }

    fun resolveIn() {
        val code = _state.value.inCode.trim()
        // A blank code does nothing: no busy flag and no banner change.
        if (code.isEmpty()) return
        set { copy(busy = true, banner = null) }
        viewModelScope.launch {
            val res = app.catalog.resolve(code)
            // The code is also parsed locally, and its mpn is the last fallback for the name.
            val parsed = LabelParser.parse(code)
            set {
                // The user's own input is never overwritten. Quantity is filled from suggestedQty
                // only while the field is blank. The name is taken from the current text, then
                // res.parsedMpn, then parsed.mpn, then "".
                copy(
                    busy = false,
                    inResolved = res,
                    inQty = when {
                        inQty.isBlank() && res.suggestedQty != null ->
                            LabelParser.trimNum(res.suggestedQty)
                        else -> inQty
                    },
                    inName = if (inName.isBlank()) (res.parsedMpn ?: parsed.mpn ?: "") else inName,
                )
            }
            // The ambiguity check comes first, so it wins over the offline notice when both apply.
            if (res.candidates.isNotEmpty()) {
                banner("Под код подходит несколько позиций — выберите на вкладке «Поиск»", Banner.Kind.ERROR)
            } else if (res.offline) {
                banner("Нет связи — опознано по локальной копии", Banner.Kind.INFO)
            }
        }
    }

    fun setInQty(v: String) = set { copy(inQty = v) }
    fun setInName(v: String) = set { copy(inName = v) }
    fun setInManufacturer(v: String) = set { copy(inManufacturer = v) }

    fun confirmReceive() {
        val s = _state.value
        // A comma is accepted as the decimal separator: "2,5" becomes 2.5, while "abc" gives null
        // and the zero-quantity error.
        val qty = s.inQty.replace(',', '.').toDoubleOrNull()
        if (s.inCode.isBlank()) { banner("Нужен код", Banner.Kind.ERROR); return }
        if (qty == null || qty <= 0) {
            banner("Количество должно быть больше нуля", Banner.Kind.ERROR); return
        }
        if (s.candidatesBlockOperation()) {
            banner("Сначала выберите нужную позицию", Banner.Kind.ERROR); return
        }

        // opId is a random UUID with its hyphens removed, which leaves 32 hex characters. The
        // label is the resolved part name, else the typed name, else the first 24 characters of
        // the code. newName and newManufacturer are sent only for a new part and only when they
        // are not blank; otherwise they are null.
        val op = PendingOp(
            opId = UUID.randomUUID().toString().replace("-", ""),
            kind = OpKind.RECEIVE,
            qty = qty,
            code = s.inCode.trim(),
            label = s.inResolved?.part?.name ?: s.inName.ifBlank { s.inCode.take(24) },
            newName = s.inName.takeIf { s.isNewPart && it.isNotBlank() },
            newManufacturer = s.inManufacturer.takeIf { s.isNewPart && it.isNotBlank() },
            createdAt = System.currentTimeMillis(),
        )
        set { copy(busy = true, banner = null) }
        viewModelScope.launch {
            when (val r = app.operations.enqueue(op)) {
                is ApiResult.Success -> {
                    val out = r.value
                    // A successful receipt clears the whole form, ready for the next scan. The
                    // banner prefix depends on whether the server created the part.
                    set { copy(busy = false, inCode = "", inResolved = null, inQty = "", inName = "", inManufacturer = "") }
                    banner(
                        (if (out.partCreated) "Заведено и принято: " else "Принято: ") +
                            "${out.partName} — остаток ${LabelParser.trimNum(out.balanceAfter)} ${out.unitLabel}",
                        Banner.Kind.OK,
                    )
                }
                is ApiResult.Failure -> {
                    set { copy(busy = false) }
                    // On a non-retryable failure the form is left filled, so the user can correct
                    // it and confirm again.
                    if (r.retryable) {
                        // Ушло в очередь — завершаем цикл сканирования локально.
                        set { copy(inCode = "", inResolved = null, inQty = "", inName = "", inManufacturer = "") }
                        banner("Нет связи — операция в очереди, отправится сама", Banner.Kind.QUEUED)
                    } else {
                        banner(r.message, Banner.Kind.ERROR)
                    }
                }
            }
        }
    }

    /**
     * Blocks only when a resolution exists that has no single part but does have candidates. A
     * code that was never resolved (inResolved null) does not block.
     */
    private fun UiState.candidatesBlockOperation(): Boolean =
        inResolved != null && inResolved.part == null && inResolved.candidates.isNotEmpty()

    // --- Выдача -------------------------------------------------------------

    fun setOutQuery(v: String) = set { copy(outQuery = v) }

    fun findOut() {
        val q = _state.value.outQuery.trim()
        if (q.isEmpty()) return
        set { copy(busy = true, banner = null, outShortage = null) }
        viewModelScope.launch {
            val res = app.catalog.resolve(q)
            // A unique match goes straight to the selected part, skipping the candidate list.
            if (res.part != null) {
                pickOut(res.part)
                set { copy(busy = false) }
                return@launch
            }
            // Resolver candidates take priority. Otherwise a catalog search runs, and only its
            // list (first) is used; its offline flag is ignored.
            val found = if (res.candidates.isNotEmpty()) res.candidates
                        else app.catalog.search(q).first
            set { copy(busy = false, outCandidates = found, outPart = null) }
            if (found.isEmpty()) banner("Ничего не найдено", Banner.Kind.ERROR)
        }
    }

    /**
     * Selecting a part keeps any quantity and reason already entered.
     */
    fun pickOut(part: Part) =
        set { copy(outPart = part, outCandidates = emptyList(), banner = null, outShortage = null) }

    fun setOutQty(v: String) = set { copy(outQty = v) }
    fun setOutReason(v: String) = set { copy(outReason = v) }

    /**
     * busy and banner are left as they are; callers set them separately.
     */
    fun clearOut() = set {
        copy(outQuery = "", outCandidates = emptyList(), outPart = null,
             outQty = "", outReason = "", outShortage = null)
    }

    /**
     * force is passed as allowNegative. A second call with true is the way to issue past the stock
     * the server reported.
     */
    fun confirmIssue(force: Boolean = false) {
        val s = _state.value
        // Without a selected part the call returns silently.
        val part = s.outPart ?: return
        val qty = s.outQty.replace(',', '.').toDoubleOrNull()
        if (qty == null || qty <= 0) {
            banner("Количество должно быть больше нуля", Banner.Kind.ERROR); return
        }
        val op = PendingOp(
            opId = UUID.randomUUID().toString().replace("-", ""),
            kind = OpKind.ISSUE,
            qty = qty,
            partId = part.id,
            label = part.name,
            reason = s.outReason.ifBlank { null },
            allowNegative = force,
            createdAt = System.currentTimeMillis(),
        )
        set { copy(busy = true, banner = null, outShortage = null) }
        viewModelScope.launch {
            when (val r = app.operations.enqueue(op)) {
                is ApiResult.Success -> {
                    val out = r.value
                    clearOut()
                    set { copy(busy = false) }
                    banner("Списано: ${out.partName} — остаток ${LabelParser.trimNum(out.balanceAfter)} ${out.unitLabel}", Banner.Kind.OK)
                }
                is ApiResult.Failure -> {
                    set { copy(busy = false) }
                    // A shortage keeps the form and records the pair (available, requested).
                    // Missing details fall back to 0.0 and the local qty, so asking for 5 with
                    // only available=2 gives 2.0 to 5.0.
                    if (r.code == "insufficient") {
                        val avail = r.details["available"] ?: 0.0
                        val req = r.details["requested"] ?: qty
                        set { copy(outShortage = avail to req) }
                    } else if (r.retryable) {
                        // Here the form is cleared as if the issue succeeded, because the
                        // operation is counted as queued.
                        clearOut()
                        banner("Нет связи — списание в очереди, отправится само", Banner.Kind.QUEUED)
                    } else {
                        banner(r.message, Banner.Kind.ERROR)
                    }
                }
            }
        }
    }

    // --- Поиск --------------------------------------------------------------

    fun setQuery(v: String) = set { copy(query = v) }

    fun runSearch() {
        val q = _state.value.query.trim()
        // An empty query clears the results without starting a search and leaves resultsOffline
        // unchanged.
        if (q.isEmpty()) { set { copy(results = emptyList()) }; return }
        // Unlike the other actions, this does not clear the current banner.
        set { copy(busy = true) }
        viewModelScope.launch {
            // search returns a pair: the matching parts and whether they came from the offline
            // copy.
            val (list, offline) = app.catalog.search(q)
            set { copy(busy = false, results = list, resultsOffline = offline) }
        }
    }

    // --- Очередь ------------------------------------------------------------

    fun retry(opId: String) = viewModelScope.launch { app.operations.retry(opId) }
    fun discard(opId: String) = viewModelScope.launch { app.operations.discard(opId) }
    /**
     * A zero count covers both an empty queue and a failed connection, so one message serves both.
     */
    fun flush() = viewModelScope.launch {
        val sent = app.operations.flush()
        banner(if (sent > 0) "Отправлено операций: $sent" else "Отправлять нечего или связи нет", Banner.Kind.INFO)
    }

    /**
     * modelClass is not checked; create always builds a MainViewModel and casts it to the
     * requested type.
     */
    class Factory(private val app: PartsApp) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(app) as T
    }
}
