/*
 * Plain stand-in for the native tun2socks bridge (hev-socks5-tunnel), which no registry serves.
 * It only tracks whether it was started; it moves no traffic, so its counters stay at zero.
 */
package org.amnezia.awg.hevtunnel

object TProxyService {
    @Volatile private var running = false

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int) {
        running = true
    }

    @JvmStatic
    fun TProxyStopService() {
        running = false
    }

    /** Packets and bytes sent, packets and bytes received; null while stopped. */
    @JvmStatic
    fun TProxyGetStats(): LongArray? = if (running) LongArray(4) else null
}
