/*
 * Заглушка складского сервера, с которым говорит PartsApi: для тестов и проб на своей машине.
 * В приложение не входит — компилируется только в тестовый class path.
 * Настоящая работа (вход, приход, расход, поиск, синхронизация), состояние в памяти.
 */
package ru.talterix.parts.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.talterix.parts.data.LabelParser

class WarehouseServer private constructor(private val server: HttpServer) {

    private class User(val login: String, val fullName: String, val role: String, val password: String, val pin: String) {
        val canMove get() = role == "storekeeper" || role == "admin"
    }

    private class Part(
        val id: Int, val mpn: String?, val name: String, val manufacturer: String?, val pkg: String?,
        val unit: String, val minQty: Double, val storageNote: String?, var balance: Double,
        var changed: Instant = Instant.now(),
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("mpn", mpn).put("name", name)
            .put("manufacturer", manufacturer).put("package", pkg).put("unit", unit)
            .put("min_qty", minQty).put("storage_note", storageNote).put("balance", balance)
    }

    /** Ошибка для клиента: HTTP-статус + код из FATAL_CODES. */
    private class Fail(val status: Int, val code: String, message: String, val details: JSONObject? = null) :
        Exception(message)

    // --- состояние (всё под lock) ---
    private val lock = Any()
    private val users = listOf(
        User("sklad", "Петрова Анна", "storekeeper", "sklad123", "1234"),
        User("ivanov", "Иванов Пётр", "engineer", "24680", "5678"),
    )
    private val parts = listOf(
        Part(1, "LM317T", "Стабилизатор LM317T", "Texas Instruments", "TO-220", "pcs", 10.0, "Шкаф 1, ящик 3", 25.0),
        Part(2, "NE555P", "Таймер NE555", "Texas Instruments", "DIP-8", "pcs", 5.0, "Шкаф 1, ящик 5", 40.0),
        Part(3, "BC847", "Транзистор BC847 (NXP)", "NXP", "SOT-23", "pcs", 100.0, "Катушка 12", 3000.0),
        Part(4, "BC847", "Транзистор BC847 (Nexperia)", "Nexperia", "SOT-23", "pcs", 100.0, "Катушка 13", 2500.0),
        Part(5, "UL2464-4", "Кабель 4×0,22", "Belden", null, "meter", 20.0, "Стеллаж Б", 150.5),
        Part(6, "GRM188R71H104KA93D", "Конденсатор 0,1 мкФ 0603", "Murata", "0603", "pcs", 500.0, "Катушка 3", 4000.0),
    ).associateBy { it.id }.toMutableMap()
    private val barcodes = mutableMapOf("4600000000017" to 1, "4600000000024" to 2)
    private val tokens = mutableMapOf<String, User>()
    private val done = mutableMapOf<String, JSONObject>() // op_id -> первый результат

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = if (text.isBlank()) JSONObject() else JSONObject(text)
            200 to synchronized(lock) { route(ex, req) }
        } catch (e: Fail) {
            e.status to JSONObject().put("code", e.code).put("message", e.message).put("details", e.details)
        } catch (e: Exception) { // кривой JSON, неверный since и т.п.
            400 to JSONObject().put("code", "http_400").put("message", "Неверный запрос: ${e.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, b: JSONObject): Any {
        val key = "${ex.requestMethod} ${ex.requestURI.path}"
        when (key) {
            "POST /api/auth/login" -> return login(b.optString("login")) { it.password == b.optString("password") }
            "POST /api/auth/pin" -> return login(b.optString("login")) { it.pin == b.optString("pin") }
        }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.let { tokens[it] } ?: throw Fail(401, "auth", "Нужно войти заново")
        val q = query(ex.requestURI.rawQuery)
        return when (key) {
            "POST /api/scan/resolve" -> resolve(b.optString("code"))
            "POST /api/scan/receive" -> receive(user, b)
            "POST /api/moves/issue" -> issue(user, b)
            "GET /api/parts" -> search(q["q"].orEmpty(), q["limit"]?.toIntOrNull() ?: 50)
            "GET /api/parts/sync" -> sync(q["since"])
            else -> throw Fail(404, "http_404", "Нет такого адреса")
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    private fun login(login: String, ok: (User) -> Boolean): JSONObject {
        val u = users.firstOrNull { it.login == login && ok(it) } ?: throw Fail(401, "auth", "Неверный логин или пароль")
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JSONObject().put("token", token)
            .put("user", JSONObject().put("login", u.login).put("full_name", u.fullName).put("role", u.role))
    }

    /** Поиск как при сканировании: точный штрихкод, иначе MPN с этикетки (или сам код) без учёта регистра. */
    private fun match(code: String): Pair<String, List<Part>> {
        barcodes[code]?.let { parts[it] }?.let { return "exact" to listOf(it) }
        val mpn = (LabelParser.parse(code).mpn ?: code).trim()
        val found = parts.values.filter { it.mpn.equals(mpn, ignoreCase = true) }
        return (if (found.isEmpty()) "none" else "mpn") to found
    }

    private fun resolve(code: String): JSONObject {
        val (confidence, found) = match(code)
        val label = LabelParser.parse(code)
        return JSONObject().put("code", code).put("confidence", confidence)
            .put("part", found.singleOrNull()?.json())
            .put("candidates", JSONArray(found.takeIf { it.size > 1 }.orEmpty().map { it.json() }))
            .put("suggested_qty", label.qty)
            .put("parsed", JSONObject().put("mpn", label.mpn))
    }

    private fun opId(b: JSONObject): String =
        b.optString("op_id").also { if (it.isBlank()) throw Fail(422, "no_op_id", "Не указан номер операции") }

    /** Повтор той же операции: первый результат, но created = false. */
    private fun replay(opId: String): JSONObject? = done[opId]?.let { JSONObject(it.toString()).put("created", false) }

    private fun qty(b: JSONObject): Double = b.optDouble("qty", Double.NaN)
        .also { if (!(it > 0)) throw Fail(422, "bad_qty", "Количество должно быть больше нуля") }

    private fun remember(opId: String, p: Part, partCreated: Boolean): JSONObject {
        val out = JSONObject().put("part", p.json()).put("balance_after", p.balance)
            .put("created", true).put("part_created", partCreated)
        done[opId] = out
        return out
    }

    private fun receive(u: User, b: JSONObject): JSONObject {
        val opId = opId(b)
        replay(opId)?.let { return it }
        if (!u.canMove) throw Fail(403, "forbidden_move", "Приход оформляет только кладовщик")
        val qty = qty(b)
        val code = b.optString("code")
        val found = match(code).second
        if (found.size > 1) throw Fail(409, "ambiguous", "Под этот код подходит несколько позиций")
        var created = false
        val part = found.firstOrNull() ?: run {
            val name = b.optString("name").trim()
            if (name.isEmpty()) throw Fail(404, "no_part", "Позиция не найдена, укажите название")
            created = true
            Part((parts.keys.maxOrNull() ?: 0) + 1, LabelParser.parse(code).mpn, name,
                b.optString("manufacturer").ifBlank { null }, null, "pcs", 0.0, null, 0.0)
                .also { parts[it.id] = it }
        }
        barcodes[code] = part.id
        part.balance += qty
        part.changed = Instant.now()
        return remember(opId, part, created)
    }

    private fun issue(u: User, b: JSONObject): JSONObject {
        val opId = opId(b)
        replay(opId)?.let { return it }
        val qty = qty(b)
        val part = parts[b.optInt("part_id")] ?: throw Fail(404, "no_part", "Нет такой позиции")
        if (qty > part.balance) {
            if (!b.optBoolean("allow_negative")) throw Fail(409, "insufficient", "Недостаточно на складе",
                JSONObject().put("available", part.balance).put("requested", qty))
            if (!u.canMove) throw Fail(403, "insufficient_forbidden", "Уйти в минус может только кладовщик")
        }
        part.balance -= qty
        part.changed = Instant.now()
        return remember(opId, part, false)
    }

    private fun search(q: String, limit: Int): JSONArray {
        val needle = q.lowercase(Locale.ROOT)
        return JSONArray(parts.values
            .filter { p -> listOfNotNull(p.mpn, p.name, p.manufacturer).any { it.lowercase(Locale.ROOT).contains(needle) } }
            .sortedBy { it.name }.take(limit.coerceAtLeast(0)).map { it.json() })
    }

    private fun sync(since: String?): JSONObject {
        val now = Instant.now() // до выборки, чтобы ничего не потерять
        val from = since?.takeIf { it.isNotBlank() }?.let { Instant.parse(it) }
        // «не раньше since», а не «строго после»: изменение в тот же тик часов не потеряется
        val changed = parts.values.filter { from == null || !it.changed.isBefore(from) }
        return JSONObject().put("server_time", now.toString())
            .put("parts", JSONArray(changed.map { it.json() }))
            .put("barcodes", JSONObject(barcodes.toMap()))
    }

    companion object {
        /** Каждый раз свежие исходные данные; port 0 — любой свободный. Слушает только 127.0.0.1. */
        fun start(port: Int = 0): WarehouseServer =
            WarehouseServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}

/** Отдельный запуск: `main(arrayOf("8080"))` поднимает сервер на 127.0.0.1:8080. */
fun main(args: Array<String>) {
    val s = WarehouseServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Заглушка склада: ${s.url}")
    println("sklad / sklad123, PIN 1234 — кладовщик")
    println("ivanov / 24680, PIN 5678 — инженер")
}
