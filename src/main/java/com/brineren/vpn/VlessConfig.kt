/*
 * Turns a VLESS share link into a config and renders that config as Xray JSON text. parse is the
 * only way the shown code builds an instance from a link. It splits the link into its UUID, host,
 * port, query parameters and fragment name, and returns null for any link it cannot accept.
 * toXrayJson then writes a local SOCKS inbound and a VLESS outbound from those fields. Both halves
 * use jsonString to escape strings.
 */
package com.brineren.vpn

import java.net.URLDecoder
import java.util.UUID

data class VlessConfig(
    val id: String,
    val host: String,
    val port: Int,
    val name: String,
    val security: String,
    val sni: String?,
    val publicKey: String?,
    val shortId: String?,
    val fingerprint: String?,
    val spiderX: String?,
    val flow: String?,
    val alpn: String?
) {
    /**
     * Builds the JSON with string templates rather than a JSON library. Every string value must
     * therefore pass through jsonString. socksPort is written unchecked into a listener bound to
     * 127.0.0.1.
     */
    fun toXrayJson(socksPort: Int): String {
        val stream = buildString {
            append("\"network\":\"tcp\"")
            // Matching is case-sensitive, so any value other than exactly "reality" or "tls" falls
            // through to "none".
            when (security) {
                "reality" -> {
                    append(",\"security\":\"reality\"")
                    append(",\"realitySettings\":{")
                    // Without an sni value, the server address itself is sent as serverName.
                    append("\"serverName\":").append(jsonString(sni ?: host))
                    append(",\"fingerprint\":").append(jsonString(fingerprint ?: "chrome"))
                    append(",\"publicKey\":").append(jsonString(publicKey.orEmpty()))
                    append(",\"shortId\":").append(jsonString(shortId ?: ""))
                    append(",\"spiderX\":").append(jsonString(spiderX ?: "/"))
                    append("}")
                }
                "tls" -> {
                    append(",\"security\":\"tls\"")
                    append(",\"tlsSettings\":{")
                    append("\"serverName\":").append(jsonString(sni ?: host))
                    append(",\"fingerprint\":").append(jsonString(fingerprint ?: "chrome"))
                    alpn?.takeIf { it.isNotBlank() }?.let { value ->
                        append(",\"alpn\":[")
                        // For example, "h2, ,http/1.1" becomes ["h2","http/1.1"]: blank entries
                        // are dropped and the rest are trimmed.
                        append(value.split(',').filter { it.isNotBlank() }.joinToString(",") { jsonString(it.trim()) })
                        append("]")
                    }
                    append("}")
                }
                else -> append(",\"security\":\"none\"")
            }
        }
        val user = buildString {
            append("\"id\":").append(jsonString(id))
            append(",\"encryption\":\"none\"")
            // flow is left out entirely when it is null or blank.
            flow?.takeIf { it.isNotBlank() }?.let { append(",\"flow\":").append(jsonString(it)) }
        }
        return """{
  "log": {"loglevel": "warning"},
  "inbounds": [{
    "tag": "socks-in",
    "port": $socksPort,
    "listen": "127.0.0.1",
    "protocol": "socks",
    "settings": {"auth": "noauth", "udp": true}
  }],
  "outbounds": [{
    "tag": "proxy",
    "protocol": "vless",
    "settings": {"vnext": [{
      "address": ${jsonString(host)},
      "port": $port,
      "users": [{$user}]
    }]},
    "streamSettings": {$stream}
  }, {
    "tag": "direct",
    "protocol": "freedom"
  }, {
    "tag": "block",
    "protocol": "blackhole"
  }]
}"""
    }

    companion object {
        /**
         * Every rejection returns null rather than throwing.
         */
        fun parse(link: String): VlessConfig? {
            val raw = link.trim()
            if (!raw.startsWith("vless://", ignoreCase = true)) return null
            val withoutScheme = raw.substring(8)
            val fragment = withoutScheme.indexOf('#')
            val displayName = if (fragment >= 0) decode(withoutScheme.substring(fragment + 1)) else ""
            val main = if (fragment >= 0) withoutScheme.substring(0, fragment) else withoutScheme
            val query = main.indexOf('?')
            val params = if (query >= 0) main.substring(query + 1).split('&') else emptyList()
            val core = if (query >= 0) main.substring(0, query) else main
            // The last '@' splits the user part from the host. A value of 0 or less means the id
            // is empty or '@' is missing.
            val at = core.lastIndexOf('@')
            if (at <= 0) return null
            val id = decode(core.substring(0, at)).takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return null
            val hostPort = core.substring(at + 1)
            // The last ':' is used so that bracketed IPv6 works: "[::1]:443" gives host "::1" and
            // port 443.
            val colon = hostPort.lastIndexOf(':')
            if (colon <= 0) return null
            val host = hostPort.substring(0, colon).trim('[', ']')
            val port = hostPort.substring(colon + 1).toIntOrNull() ?: return null
            if (host.isBlank() || port !in 1..65535) return null
            // Items with no '=' or an empty key are dropped. With duplicate keys, toMap keeps the
            // last one.
            val map = params.mapNotNull { item ->
                val separator = item.indexOf('=')
                if (separator <= 0) null else decode(item.substring(0, separator)) to decode(item.substring(separator + 1))
            }.toMap()
            return VlessConfig(
                id = id,
                host = host,
                port = port,
                name = displayName,
                security = map["security"] ?: "reality",
                sni = map["sni"] ?: map["peer"],
                publicKey = map["pbk"],
                shortId = map["sid"] ?: "",
                fingerprint = map["fp"],
                spiderX = map["spx"],
                flow = map["flow"],
                alpn = map["alpn"]
            )
        }

        /**
         * If the percent escapes are malformed, the raw text is kept. URLDecoder also turns '+'
         * into a space.
         */
        private fun decode(value: String) = runCatching {
            URLDecoder.decode(value, "UTF-8")
        }.getOrDefault(value)

        private fun jsonString(value: String): String = buildString {
            append('"')
            value.forEach { ch ->
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (ch.code < 32) append("\\u%04x".format(ch.code)) else append(ch)
                }
            }
            append('"')
        }
    }
}
