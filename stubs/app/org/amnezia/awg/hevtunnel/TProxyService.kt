/*
 * Plain stand-in for the native tun2socks bridge (hev-socks5-tunnel), which no registry serves.
 * It keeps the config path and TUN descriptor it is started with and moves no traffic, so its
 * counters stay at zero.
 */
package org.amnezia.awg.hevtunnel

object TProxyService {
    @Volatile private var configPath: String? = null

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int) {
        this.configPath = configPath
    }

    @JvmStatic
    fun TProxyStopService() {
        configPath = null
    }

    /** Packets and bytes sent, packets and bytes received; null while stopped. */
    @JvmStatic
    fun TProxyGetStats(): LongArray? = if (configPath != null) LongArray(4) else null
}
