package ru.talterix.parts.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import ru.talterix.parts.data.db.AppDatabase
import ru.talterix.parts.data.db.BarcodeLocal
import ru.talterix.parts.data.db.PartLocal
import ru.talterix.parts.data.model.ApiResult
import ru.talterix.parts.data.model.Part
import ru.talterix.parts.data.model.ResolveResult

/**
 * Единая точка данных для экранов. Умеет работать и онлайн
 * (через сервер), и оффлайн (по локальной копии каталога).
 */
class CatalogRepository(
    context: Context,
    private val api: PartsApi,
    private val settings: SettingsStore,
) {
    private val dao = AppDatabase.get(context).catalog()

    /** Живое число позиций в локальной копии. */
    val partCount: Flow<Int> = dao.partCount()

    // ---- локально (оффлайн) -------------------------------------------------

    private fun PartLocal.toPart() = Part(
        id = id, mpn = mpn, name = name, manufacturer = manufacturer,
        pkg = pkg, unit = unit, minQty = minQty,
        storageNote = storageNote, balance = balance,
    )

    /**
     * Опознание по локальной копии:
     * точное совпадение кода -> кандидаты-MPN -> ничего.
     */
    suspend fun resolveOffline(code: String): ResolveResult {
        // The trimmed code is looked up and returned in the result, while resolve sends the server
        // the untrimmed code.
        val c = code.trim()
        val p = LabelParser.parse(c)

        // 1) Точное совпадение кода в локальной копии.
        dao.partIdByCode(c)?.let { id ->
            dao.part(id)?.let { part ->
                return ResolveResult(c, "exact", part.toPart(), emptyList(), p.qty, p.mpn, true)
            }
        }

        // 2) По MPN из метки (в нижнем и верхнем регистре, а также как есть).
        val mpn = p.mpn ?: c
        // The MPN is queried in lower and upper case, then as is. A row can match more than one
        // query, so the results are deduplicated by id.
        val byMpn = (dao.byMpn(mpn.lowercase(), mpn.uppercase()) + dao.byMpn(mpn, mpn))
            .distinctBy { it.id }
        return when {
            // Several MPN matches give no part, only candidates, and the confidence is still
            // "mpn".
            byMpn.isEmpty() -> ResolveResult(c, "none", null, emptyList(), p.qty, p.mpn, true)
            byMpn.size == 1 -> ResolveResult(c, "mpn", byMpn[0].toPart(), emptyList(), p.qty, p.mpn, true)
            else -> ResolveResult(c, "mpn", null, byMpn.map { it.toPart() }, p.qty, p.mpn, true)
        }
    }

    // ---- по связи (сервер), с молчаливым откатом на локальную копию ---------

    /**
     * Опознание кода. Если связь легла — не падаем, а опознаём по локальной копии
     * и помечаем результат как автономный.
     */
    suspend fun resolve(code: String): ResolveResult {
        when (val r = api.resolve(code)) {
            is ApiResult.Success -> {
                // The code is cut to 40 characters in the log.
                AppLog.i("скан", "код «${code.take(40)}» -> ${r.value.confidence}, позиция=${r.value.part?.name ?: "нет"}, кандидатов=${r.value.candidates.size}")
                return r.value
            }
            is ApiResult.Failure -> {
                AppLog.w("скан", "сервер недоступен (${r.code}) -- опознаю по локальной копии")
            }
        }
        return resolveOffline(code).also {
            AppLog.i("скан", "офлайн: ${it.confidence}, позиция=${it.part?.name ?: "нет"}")
        }
    }

    /** Поиск; при недоступном сервере — по локальной копии, помечаем офлайн. */
    suspend fun search(q: String): Pair<List<Part>, Boolean> = when (val r = api.search(q)) {
        is ApiResult.Success -> r.value to false
        is ApiResult.Failure -> {
            dao.search("%$q%", "%${q.lowercase()}%", "%${q.uppercase()}%").map { it.toPart() } to true
        }
    }

    // ---- синхронизация каталога --------------------------------------------

    /**
     * Тянет позиции и метки, начиная с прошлой синхронизации.
     *
     * Возвращает число переданных позиций или −1, если синхронизация не удалась.
     */
    suspend fun sync(): Int {
        val since = settings.current().syncedAt
        val r = api.sync(since)
        if (r is ApiResult.Failure) {
            AppLog.w("каталог", "синхронизация не удалась: ${r.code} ${r.message}")
            return -1
        }
        // The cast holds because every Failure has already returned −1.
        val data = (r as ApiResult.Success).value

        if (data.parts.isNotEmpty()) {
            dao.upsertParts(data.parts.map {
                PartLocal(it.id, it.mpn, it.name, it.manufacturer, it.pkg,
                    it.unit, it.minQty, it.storageNote, it.balance)
            })
        }
        if (data.barcodes.isNotEmpty()) {
            // Метки перезаписываются целиком присланными с сервера.
            dao.clearBarcodes()
            dao.upsertBarcodes(data.barcodes.map { (code, partId) -> BarcodeLocal(code, partId) })
        }
        // The sync mark moves only after both writes; if a write throws, the next sync asks again
        // from the old mark.
        settings.saveSync(data.serverTime)
        AppLog.i("каталог", "синхронизация: позиций ${data.parts.size}, кодов ${data.barcodes.size}")
        // This counts parts only: 0 means a successful sync with no changed parts, unlike −1.
        return data.parts.size
    }
}
