/*
 * Client for the device-binding API: link trades a one-time code, public key and device name for a
 * token, and fetchConfig trades that token for a config and its expiry. Each public call runs its
 * body inside safe, which calls post; post moves the work to Dispatchers.IO and calls request,
 * which does the HTTP exchange and then either parse or messageFor. Every failure reaches the
 * caller as Result.failure, mostly as an ApiException whose Russian text starts with a capital
 * letter, while coroutine cancellation is always rethrown.
 */
package com.brineren.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент API привязки устройства.
 *
 * Все функции — suspend: сетевой ввод-вывод выполняется на
 * Dispatchers.IO, вызывающий код дёргает их из корутин. Ошибки
 * сворачиваются в [Result.failure]; сетевые проблемы [post] приводит
 * к [ApiException] с понятной пользователю строкой.
 *
 * Сеть — через HttpURLConnection.
 * Таймаут — 15 секунд на соединение и чтение.
 */
object DeviceApi {

    /**
     * Each endpoint URL is this base plus a path such as /link or /config. The system property
     * brut.api points it elsewhere, such as at a server on this machine.
     */
    private val BASE: String get() = System.getProperty("brut.api", "https://vpn-api.example/api")

    /** Таймаут соединения и чтения, в миллисекундах. */
    private const val TIMEOUT_MS = 15000

    // Тексты ошибок для пользователя.
    private const val TOO_MANY = "слишком много попыток, подождите"
    private const val NO_SUBSCRIPTION = "подписка неактивна"
    private const val CODE_NOT_FOUND = "код не найден"
    private const val CODE_USED = "код уже использован"
    private const val CODE_EXPIRED = "код истёк"
    private const val CODE_EXPIRED_OR_USED = "код истёк или уже использован"
    private const val NO_DEVICE = "устройство не привязано"
    private const val BAD_REQUEST = "сервер не понял запрос"
    private const val SERVER_ERROR = "ошибка на сервере"
    private const val TIMEOUT_TEXT = "сервер не отвечает"
    private const val NO_NETWORK = "нет связи с сервером"
    private const val BAD_ANSWER = "непонятный ответ сервера"

    /** Исключение с уже готовой пользователю строкой (ru). */
    class ApiException(message: String) : IOException(message)

    /** Ответ POST /config: готовый конфиг + момент и длительность действия. */
    data class FetchedConfig(
        val config: String,
        /** момент окончания действия — unix seconds */
        val expires: Long,
        /** время жизни, сек */
        val ttl: Int,
    )

    // ---- 1. POST /link —обмен одноразового кода на токен ----------------

    /** code, pub, name → token */
    suspend fun link(code: String, pub: String, name: String): Result<String> = safe {
        /**
         * A non-2xx reply never gets here, because request throws an ApiException with the status
         * text first.
         */
        val json = post(
            url = "$BASE/link",
            body = JSONObject().put("code", code).put("pub", pub).put("name", name),
        )
        if (!json.optBoolean("ok")) throw apiError(BAD_ANSWER)
        val token = json.optString("token")
        /**
         * optString returns an empty string for a missing key, so a reply with no token fails here
         * too.
         */
        if (token.isBlank()) throw apiError(BAD_ANSWER)
        token
    }

    // ---- 2. POST /config —получить свежий конфиг по токену --------------

    /**
     * token → {config, expires, ttl}.
     * Если сервер не прислал expires, оно считается как «сейчас + ttl».
     */
    suspend fun fetchConfig(token: String): Result<FetchedConfig> = safe {
        val json = post("$BASE/config", JSONObject().put("token", token))
        if (!json.optBoolean("ok")) throw apiError(BAD_ANSWER)
        val config = json.optString("config")
        if (config.isBlank()) throw apiError("сервер не вернул конфиг")
        // A missing ttl counts as 0.
        val ttl = json.optInt("ttl", 0)
        // A missing or non-positive expires is derived from the clock: now 1000 s and ttl 600 give
        // 1600; with no ttl either, expires is simply now.
        val expires = json.optLong("expires", 0L)
            .takeIf { it > 0L } ?: (System.currentTimeMillis() / 1000 + ttl)
        FetchedConfig(config = config, expires = expires, ttl = ttl)
    }

    /** Превращает любое исключение, кроме отмены, в [Result.failure]. */
    private suspend fun <T> safe(block: suspend () -> T): Result<T> = try {
        // CancellationException is caught before Throwable so that cancelling the coroutine stops
        // it instead of turning into a failed Result.
        Result.success(block())
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        Result.failure(t)
    }

    // ---- общий POST ------------------------------------------------------

    /**
     * Один JSON-запрос. Возвращает разобранный JSONObject ответа, если
     * сервер ответил 2xx. Иначе — ApiException с текстом для пользователя.
     *
     * Любая сетевая/разборная проблема тоже приводится к ApiException.
     */
    private suspend fun post(url: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // Catch order matters: ApiException and SocketTimeoutException both extend
            // IOException, so without the earlier branches a server message would become
            // NO_NETWORK and a timeout would lose its own text.
            try {
                request(url, body.toString().toByteArray(Charsets.UTF_8))
            } catch (e: ApiException) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: SocketTimeoutException) {
                throw apiError(TIMEOUT_TEXT)
            } catch (e: IOException) {
                throw apiError(NO_NETWORK)
            }
        }

    private fun request(url: String, payload: ByteArray): JSONObject {
        // The finally block disconnects on every path, including thrown ApiExceptions.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            // The payload is written and its stream closed before responseCode is read, because
            // reading the status sends the request.
            connection.outputStream.use { it.write(payload) }

            // errorStream can be null when the server sends no body, and orEmpty then yields an
            // empty string.
            val status = connection.responseCode
            // Тело ответа: при ошибке HTTP оно лежит в errorStream.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()

            // The body is read before this check so that messageFor can look at the server's own
            // error text.
            if (status !in 200..299) throw apiError(messageFor(status, text))
            return parse(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * An empty or non-JSON body makes the JSONObject constructor throw, and this becomes
     * BAD_ANSWER.
     */
    private fun parse(text: String): JSONObject = runCatching { JSONObject(text) }
        .getOrElse { throw apiError(BAD_ANSWER) }

    /**
     * Перевод HTTP-статуса (+ текста ошибки из тела) в понятную пользователю
     * строку. Для 410 уточняем по ключевым словам, которые прислал сам сервер.
     */
    private fun messageFor(status: Int, body: String): String {
        // Lowercasing makes the keyword checks for 410 case-insensitive, so a body of "Code
        // Expired" matches "expired".
        val hint = body.lowercase()
        return when {
            status == 429 -> TOO_MANY
            status == 403 -> NO_SUBSCRIPTION
            status == 404 -> CODE_NOT_FOUND
            status == 401 -> NO_DEVICE
            status == 400 -> BAD_REQUEST
            // "used" is checked before "expired", so a body mentioning both gives CODE_USED; a
            // body with neither gives the combined text.
            status == 410 -> when {
                "used" in hint || "использован" in hint -> CODE_USED
                "expired" in hint || "истёк" in hint || "истек" in hint -> CODE_EXPIRED
                else -> CODE_EXPIRED_OR_USED
            }
            // Any other non-2xx status, such as 418, gets a generic text that includes the number.
            status in 500..599 -> SERVER_ERROR
            else -> "ошибка на сервере ($status)"
        }
    }

    /** Короткий конструктор для исключений, уже готовых к показу. */
    private fun apiError(text: String): ApiException =
        ApiException(text.replaceFirstChar { it.uppercaseChar() })
}
