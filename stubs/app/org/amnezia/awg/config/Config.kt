/*
 * Small working replacement for the AmneziaWG config parser (the library is not served by any
 * registry). parse reads wg-quick text: [Interface] and [Peer] sections of `Key = value` lines,
 * keys in any case, `#` comments. The interface needs a PrivateKey and each peer a PublicKey, both
 * 32-byte base64 keys; Endpoint is host:port or [v6]:port; numeric keys take whole numbers.
 * Anything malformed throws BadConfigException.
 */
package org.amnezia.awg.config

import java.io.InputStream
import java.util.Base64
import java.util.Optional

/**
 * This stub's exception takes a message only; the library's BadConfigException carries section,
 * location and reason.
 */
class BadConfigException(message: String) : Exception(message)

class InetEndpoint(val host: String, val port: Int) {
    companion object {
        fun parse(text: String): InetEndpoint {
            val m = Regex("^(?:\\[([0-9A-Fa-f:.]+)]|([^\\[\\]:\\s]+)):(\\d{1,5})$").find(text)
                ?: throw BadConfigException("bad endpoint: $text")
            val port = m.groupValues[3].toInt()
            if (port !in 1..65535) throw BadConfigException("bad endpoint port: $text")
            return InetEndpoint(m.groupValues[1].ifEmpty { m.groupValues[2] }, port)
        }
    }
}

/**
 * Peers here keep only the endpoint; the library's Peer also exposes public key, preshared key,
 * allowed IPs and keepalive, which parse here only checks or drops.
 */
class Peer(val endpoint: Optional<InetEndpoint>)

/**
 * Holds only peers, while the library's Config also exposes the parsed [Interface].
 */
class Config(val peers: List<Peer>) {
    companion object {
        private val NUMERIC = setOf(
            "listenport", "mtu", "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4",
            "persistentkeepalive"
        )

        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader(Charsets.UTF_8).readLines().forEach { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEach
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1).trim().lowercase()
                    if (name != "interface" && name != "peer") throw BadConfigException("unknown section $line")
                    sections += name to mutableMapOf()
                    return@forEach
                }
                val eq = line.indexOf('=')
                if (eq <= 0) throw BadConfigException("not a key = value line: $line")
                val section = sections.lastOrNull() ?: throw BadConfigException("line outside a section: $line")
                val key = line.substring(0, eq).trim().lowercase()
                val value = line.substring(eq + 1).trim()
                if (key in NUMERIC && value.toLongOrNull() == null) throw BadConfigException("not a number: $line")
                section.second[key] = value
            }
            val interfaces = sections.filter { it.first == "interface" }
            if (interfaces.size != 1) throw BadConfigException("exactly one [Interface] is needed")
            checkKey(interfaces[0].second["privatekey"], "PrivateKey")
            val peers = sections.filter { it.first == "peer" }.map { (_, keys) ->
                checkKey(keys["publickey"], "PublicKey")
                keys["presharedkey"]?.let { checkKey(it, "PresharedKey") }
                Peer(Optional.ofNullable(keys["endpoint"]?.let { InetEndpoint.parse(it) }))
            }
            return Config(peers)
        }

        private fun checkKey(value: String?, name: String) {
            val bytes = value?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            if (bytes?.size != 32) throw BadConfigException("$name must be a 32-byte base64 key")
        }
    }
}
