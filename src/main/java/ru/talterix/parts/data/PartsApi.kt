/*
 * Wraps the backend's JSON-over-HTTP endpoints for logging in, resolving scanned codes, receiving
 * and issuing stock, searching parts and syncing. Each public method builds a JSONObject body or a
 * query string and passes it to call. call reads the current settings, adds the bearer token, runs
 * the request on the IO dispatcher and turns HTTP errors and exceptions into ApiResult.Failure.
 * map then parses the success text with the part, parts or outcome helpers. login stores the
 * returned token through saveSession, and later authenticated calls read it from settings. The
 * online flow is shared state that call updates on every response and on every IOException.
 */
package ru.talterix.parts.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.talterix.parts.data.model.Account
import ru.talterix.parts.data.model.ApiResult
import ru.talterix.parts.data.model.FATAL_CODES
import ru.talterix.parts.data.model.Outcome
import ru.talterix.parts.data.model.Part
import ru.talterix.parts.data.model.ResolveResult

/**
 * HTTP-клиент к бэкенду. Все вызовы — suspend, выполняются на
 * Dispatchers.IO. Токен берётся из [SettingsStore] при каждом запросе,
 * поэтому после входа/выхода менять ничего не нужно.
 */
class PartsApi(private val settings: SettingsStore) {

    /**
     * Media type used for every POST body.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves all calls. retryOnConnectionFailure lets OkHttp retry some connection
     * failures on its own, separately from the retryable flag that this class reports in
     * ApiResult.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Дошёл ли до сервера последний запрос: false после обрыва связи, true после любого ответа. */
    val online = MutableStateFlow(true)

    /** Базовый путь любого запроса + авторизация + разбор ошибок сервера. */
    private suspend fun call(
        path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true,
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        // Settings are read on every call, so a token that was saved or cleared takes effect on
        // the next request.
        val s = settings.current()
        val req = Request.Builder().url("${s.baseUrl}$path")
        if (auth) {
            // A blank token stops the call before any network use. The result is a non-retryable
            // "auth" failure, and online is left unchanged.
            if (s.token.isBlank()) {
                AppLog.w("api", "$path -- токена нет, запрос не отправлен")
                return@withContext ApiResult.Failure("auth", "Нужно войти заново", false)
            }
            req.header("Authorization", "Bearer ${s.token}")
        }
        // Any method other than "POST" is sent as GET and ignores body. A POST with a null body
        // sends "{}".
        when (method) {
            "POST" -> req.post((body ?: JSONObject()).toString().toRequestBody(json))
            else -> req.get()
        }
        val started = System.currentTimeMillis()
        return@withContext try {
            // use closes the response once it has been read. Reaching this block means the server
            // answered, so online becomes true even for error statuses.
            http.newCall(req.build()).execute().use { resp ->
                online.value = true
                // The whole body is read before the status is checked, so an error response can
                // still be parsed for code and message.
                val text = resp.body?.string().orEmpty()
                val ms = System.currentTimeMillis() - started
                if (resp.isSuccessful) {
                    AppLog.i("api", "$method $path -> ${resp.code} за ${ms}мс, ${text.length} Б")
                    ApiResult.Success(text)
                } else {
                    // Error bodies are parsed leniently. For example, a 404 with an HTML body
                    // gives err = null, code "http_404" and the fallback message with the status.
                    // The message falls back from "message" to "detail", and blank values count as
                    // missing.
                    val err = runCatching { JSONObject(text) }.getOrNull()
                    val code = err?.optString("code")?.takeIf { it.isNotBlank() } ?: "http_${resp.code}"
                    val message = err?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: err?.optString("detail")?.takeIf { it.isNotBlank() }
                        ?: "Сервер ответил ${resp.code}"
                    // Only numeric entries of "details" are kept. optDouble returns NaN for a
                    // value it cannot read as a number, and such keys are skipped.
                    val details = buildMap {
                        err?.optJSONObject("details")?.let { d ->
                            val keys = d.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                val v = d.optDouble(k)
                                if (!v.isNaN()) put(k, v)
                            }
                        }
                    }
                    // 5xx/429 можно повторить; 4xx — нет, вернёт то же самое
                    val retry = code !in FATAL_CODES && (resp.code >= 500 || resp.code == 429)
                    val how = if (retry) "повторим" else "окончательно"
                    AppLog.w("api", "$method $path -> ${resp.code} за ${ms}мс, code=$code, $how: $message")
                    ApiResult.Failure(code, message, retry, details)
                }
            }
        } catch (e: IOException) {
            // IOException covers timeouts, refused connections and similar transport errors. It
            // marks the app offline and is reported as retryable.
            AppLog.w("api", "$method $path -- нет связи: ${e.message}")
            online.value = false
            ApiResult.Failure("network", e.message ?: "Нет связи с сервером", retryable = true)
        } catch (e: Exception) {
            // Any other exception inside the try becomes a non-retryable "client" failure, and
            // online is left unchanged.
            AppLog.e("api", "$method $path -- сбой клиента", e)
            ApiResult.Failure("client", e.message ?: "Ошибка приложения", retryable = false)
        }
    }

    /**
     * Failures pass through untouched. Only Success is transformed, and any exception thrown by f,
     * such as a JSONException for a missing key, becomes a non-retryable "parse" failure.
     */
    private inline fun <T> map(r: ApiResult<String>, f: (String) -> T): ApiResult<T> = when (r) {
        is ApiResult.Failure -> r
        is ApiResult.Success -> try {
            ApiResult.Success(f(r.value))
        } catch (e: Exception) {
            ApiResult.Failure("parse", "Не разобрал ответ сервера: ${e.message}", false)
        }
    }

    // --- парсеры -------------------------------------------------------

    private fun part(o: JSONObject) = Part(
        id = o.getInt("id"),
        mpn = o.optString("mpn").ifBlank { null },
        name = o.optString("name"),
        manufacturer = o.optString("manufacturer").ifBlank { null },
        pkg = o.optString("package").ifBlank { null },
        unit = o.optString("unit", "pcs"),
        minQty = o.optDouble("min_qty", 0.0),
        storageNote = o.optString("storage_note").ifBlank { null },
        balance = o.optDouble("balance", 0.0),
    )

    /**
     * A missing array gives an empty list. An element that is not an object throws, and map
     * reports that as a parse failure.
     */
    private fun parts(a: JSONArray?): List<Part> =
        if (a == null) emptyList() else (0 until a.length()).map { part(a.getJSONObject(it)) }

    // --- методы сети ---------------------------------------------------

    suspend fun login(login: String, secret: String): ApiResult<Account> {
        // A secret counts as a PIN when it is 4 to 12 characters and all digits. For example,
        // "1234" is a PIN, while "12ab" and a 13-digit string go to password login.
        val isPin = secret.length in 4..12 && secret.all { it.isDigit() }
        AppLog.i("auth", "вход: логин=$login, способ=${if (isPin) "PIN" else "пароль"}")
        var r = call(
            if (isPin) "/api/auth/pin" else "/api/auth/login", "POST",
            JSONObject().put("login", login).put(if (isPin) "pin" else "password", secret),
            auth = false,
        )
        // PIN не сошёлся — пробуем тот же секрет как пароль
        if (isPin && r is ApiResult.Failure) {
            // Any failure of the PIN attempt, including a network failure, triggers a second
            // attempt with the same secret as a password. The second result replaces the first.
            r = call("/api/auth/login", "POST",
                JSONObject().put("login", login).put("password", secret), auth = false)
        }
        // A successful response is expected to carry a "user" object and a "token" string.
        return when (val parsed = map(r) { JSONObject(it) }) {
            is ApiResult.Failure -> parsed
            is ApiResult.Success -> {
                val u = parsed.value.getJSONObject("user")
                val token = parsed.value.getString("token")
                // The session is saved before the Account is returned, so the caller's next
                // authenticated call already carries the new token.
                settings.saveSession(token,
                    u.optString("login"), u.optString("full_name"), u.optString("role"))
                AppLog.i("auth", "вход выполнен: ${u.optString("full_name")} (${u.optString("role")})")
                ApiResult.Success(Account(u.optString("login"), u.optString("full_name"), u.optString("role")))
            }
        }
    }

    /**
     * Sends the raw scanned code and turns the server's match into a ResolveResult.
     */
    suspend fun resolve(code: String): ApiResult<ResolveResult> = map(
        call("/api/scan/resolve", "POST", JSONObject().put("code", code)),
    ) { j ->
        val o = JSONObject(j)
        // confidence defaults to "none". A missing part gives null, missing candidates give an
        // empty list, and a missing suggested_qty (NaN) gives null.
        ResolveResult(
            code = o.optString("code"),
            confidence = o.optString("confidence", "none"),
            part = o.optJSONObject("part")?.let { part(it) },
            candidates = parts(o.optJSONArray("candidates")),
            suggestedQty = o.optDouble("suggested_qty").takeIf { !it.isNaN() },
            parsedMpn = o.optJSONObject("parsed")?.optString("mpn")?.ifBlank { null },
        )
    }

    suspend fun receive(
        opId: String, code: String, qty: Double,
        name: String? = null, manufacturer: String? = null,
    ): ApiResult<Outcome> {
        // op_id is sent with the operation. name and manufacturer are added only when they are
        // non-blank.
        val body = JSONObject().put("op_id", opId).put("code", code).put("qty", qty)
        if (!name.isNullOrBlank()) body.put("name", name)
        if (!manufacturer.isNullOrBlank()) body.put("manufacturer", manufacturer)
        return map(call("/api/scan/receive", "POST", body)) { outcome(it) }
    }

    suspend fun issue(
        opId: String, partId: Int, qty: Double, reason: String? = null, allowNegative: Boolean = false,
    ): ApiResult<Outcome> {
        // allow_negative is always sent explicitly and defaults to false. reason is added only
        // when non-blank.
        val body = JSONObject().put("op_id", opId).put("part_id", partId)
            .put("qty", qty).put("allow_negative", allowNegative)
        if (!reason.isNullOrBlank()) body.put("reason", reason)
        return map(call("/api/moves/issue", "POST", body)) { outcome(it) }
    }

    /**
     * The response must contain a "part" object. The unit label is taken from the parsed Part,
     * created defaults to true and part_created defaults to false when absent.
     */
    private fun outcome(j: String): Outcome {
        val o = JSONObject(j)
        val p = o.getJSONObject("part")
        return Outcome(p.optString("name"), part(p).unitLabel,
            o.optDouble("balance_after", 0.0),
            o.optBoolean("created", true), o.optBoolean("part_created", false))
    }

    /**
     * The query is form-URL-encoded, so "a b" is sent as "a+b". The result count is fixed at 50.
     */
    suspend fun search(q: String): ApiResult<List<Part>> =
        map(call("/api/parts?limit=50&q=${URLEncoder.encode(q, "UTF-8")}")) { parts(JSONArray(it)) }

    /**
     * barcodes maps each barcode string to a part id.
     */
    data class SyncPayload(
        val serverTime: String, val parts: List<Part>, val barcodes: Map<String, Int>,
    )

    suspend fun sync(since: String): ApiResult<SyncPayload> {
        /**
         * A blank since requests the path without a since parameter. Otherwise since is
         * URL-encoded into the query.
         */
        val path = if (since.isBlank()) "/api/parts/sync"
        else "/api/parts/sync?since=${URLEncoder.encode(since, "UTF-8")}"
        return map(call(path)) { j ->
            val o = JSONObject(j)
            val barcodes = buildMap {
                o.optJSONObject("barcodes")?.let { m ->
                    val keys = m.keys()
                    // getInt throws on a value that is not an integer, and map turns that into a
                    // parse failure for the whole sync.
                    while (keys.hasNext()) { val k = keys.next(); put(k, m.getInt(k)) }
                }
            }
            // A missing "parts" array gives an empty list.
            SyncPayload(o.optString("server_time"), parts(o.optJSONArray("parts")), barcodes)
        }
    }
}
