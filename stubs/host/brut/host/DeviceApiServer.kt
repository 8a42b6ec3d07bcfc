/*
 * Small replacement for the device-binding API server (the real one is not reachable here). It
 * listens on 127.0.0.1 and answers what DeviceApi sends: POST /api/link trades a 6-digit code that
 * it issued, unused and unexpired, for a token; POST /api/config trades a token for the config file
 * it serves, while the account's subscription is active. The subscription is inactive (unpaid);
 * only a test may override subscriptionActive.
 *
 * On its own: java ... brut.host.DeviceApiServer PORT CONFIG_FILE prints a code to link with.
 */
package brut.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

open class DeviceApiServer(
    private val configFile: File,
    port: Int = 0,
    private val ttlSeconds: Long = 86_400,
) {
    private class Code(val expiresAt: Long, var used: Boolean = false)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Code>()
    /** token → the device's public key */
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    init {
        server.createContext("/api/link") { answer(it) { body -> link(body) } }
        server.createContext("/api/config") { answer(it) { body -> config(body) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** A fresh one-time code, valid for [lifetimeSeconds]. */
    fun issueCode(lifetimeSeconds: Long = 600): String {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (codes.putIfAbsent(code, Code(now() + lifetimeSeconds)) != null)
        return code
    }

    /** Whether the account behind [token] has paid; it has not. */
    protected open fun subscriptionActive(token: String): Boolean = false

    private fun now() = System.currentTimeMillis() / 1000

    private fun link(body: JSONObject): Pair<Int, JSONObject> {
        val code = body.optString("code")
        val pub = body.optString("pub")
        if (code.isEmpty() || pub.isEmpty() || body.optString("name").isEmpty()) return error(400, "bad request")
        val entry = codes[code] ?: return error(404, "code not found")
        synchronized(entry) {
            if (entry.used) return error(410, "code used")
            if (now() >= entry.expiresAt) return error(410, "code expired")
            entry.used = true
        }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = pub
        return 200 to JSONObject().put("ok", true).put("token", token)
    }

    private fun config(body: JSONObject): Pair<Int, JSONObject> {
        val token = body.optString("token")
        if (token.isEmpty()) return error(400, "bad request")
        if (!tokens.containsKey(token)) return error(401, "unknown device")
        if (!subscriptionActive(token)) return error(403, "subscription inactive")
        return 200 to JSONObject().put("ok", true).put("config", configFile.readText())
            .put("expires", now() + ttlSeconds).put("ttl", ttlSeconds)
    }

    private fun error(status: Int, text: String) = status to JSONObject().put("ok", false).put("error", text)

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        exchange.use {
            val (status, reply) = when {
                it.requestMethod != "POST" -> error(405, "POST only")
                else -> runCatching { JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)) }
                    .map(handle).getOrElse { error(400, "bad request") }
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 2) { "usage: DeviceApiServer PORT CONFIG_FILE" }
            val server = DeviceApiServer(File(args[1]), args[0].toInt()).start()
            println("Device API on ${server.baseUrl} (run the app with -Dbrut.api=${server.baseUrl})")
            println("Link code: ${server.issueCode()}")
        }
    }
}
