/*
 * Keeps one process-wide GoBackend and one tunnel object, and publishes the tunnel's up/down state
 * as a StateFlow. init must supply a Context first. The backend is created lazily on the IO
 * dispatcher the first time connect runs. Every state change goes through applyState, whether it
 * comes from backend callbacks, refresh polls or setXrayState, and applyState also keeps
 * connectedAt. stats returns either the externally set Xray counters or the backend's native
 * statistics, depending on the stored mode.
 */
package com.brineren.vpn

import android.annotation.SuppressLint
import android.content.Context
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

object VpnController {
    /**
     * Starts as DOWN and is written only by applyState.
     */
    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()

    /**
     * Holds the elapsedRealtime milliseconds of the first UP report, or 0 while not up. The clock
     * is monotonic, so wall-clock changes don't affect durations.
     */
    @Volatile
    var connectedAt: Long = 0L
        private set

    // Статистика Xray-режима (задаётся извне).
    @Volatile var xrayRx: Long = 0L
    @Volatile var xrayTx: Long = 0L
    @Volatile var xrayServer: String? = null
    @Volatile var xrayIp: String? = null

    private fun applyState(s: Tunnel.State) {
        if (s == Tunnel.State.UP) {
            // Repeated UP reports keep the first timestamp, so the measured duration isn't
            // restarted.
            if (connectedAt == 0L) connectedAt = android.os.SystemClock.elapsedRealtime()
        } else {
            connectedAt = 0L
        }
        _state.value = s
    }

    /**
     * Holds only the application context taken in init, never an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var backend: GoBackend? = null

    /**
     * The same instance is passed to every backend call, so backend state reports arrive at
     * applyState through onStateChange.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "meema"


        override fun onStateChange(newState: Tunnel.State) {
            applyState(newState)
        }
    }

    fun init(context: Context) { appContext = context.applicationContext }
    val isReady: Boolean get() = backend != null

    /**
     * Checks once without the lock and again inside it, so concurrent callers can't create two
     * backends. Throws IllegalStateException if init was never called.
     */
    private fun ensureBackend(): GoBackend {
        backend?.let { return it }
        synchronized(this) {
            backend?.let { return it }
            val ctx = appContext ?: error("VpnController не инициализирован")
            val b = GoBackend(ctx, NoopTunnelActionHandler())
            backend = b
            return b
        }
    }

    /** Создаёт бэкенд (при необходимости) вне главного потока. */
    private suspend fun engine(): GoBackend = withContext(Dispatchers.IO) { ensureBackend() }

    /** Подтягивает актуальное состояние тоннеля из бэкенда. */
    fun refresh() {
        if (appContext == null) return
        // Before the first connect there is no backend, so the state is left as it is. A failing
        // getState is swallowed and the previous state stays.
        backend?.let { runCatching { applyState(it.getState(tunnel)) } }
    }

    /**
     * Returns null on any parse error instead of throwing.
     */
    fun parse(text: String): Config? =
        runCatching { Config.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))) }.getOrNull()

    /** Выставляет состояние Xray-тоннеля. */
    fun setXrayState(up: Boolean) {
        applyState(if (up) Tunnel.State.UP else Tunnel.State.DOWN)
    }

    /**
     * Creates the backend on first use, then runs the blocking setState on IO. Backend exceptions
     * reach the caller.
     */
    suspend fun connect(config: Config) {
        val b = engine()
        withContext(Dispatchers.IO) {
            b.setState(tunnel, Tunnel.State.UP, config)
        }
    }

    suspend fun disconnect() {
        // With no backend nothing was ever connected, so it returns silently.
        val b = backend ?: return
        withContext(Dispatchers.IO) {
            b.setState(tunnel, Tunnel.State.DOWN, null)
        }
    }

    class Stats(val rx: Long, val tx: Long, val handshakeMs: Long)

    /** rx/tx из нативной статистики туннеля; lastHandshakeMs — время последнего
     *  успешного handshake (0 — не было). */
    suspend fun stats(): Stats {
        // В режиме Xray — значения, заданные извне.
        val ctx = appContext
        /**
         * In xray mode the handshake time is the current time while xrayIp is set, so it always
         * looks fresh; otherwise it is 0.
         */
        if (ctx != null && ConfigStore.mode(ctx) == "xray") {
            return Stats(xrayRx, xrayTx,
                if (xrayIp != null) System.currentTimeMillis() else 0L)
        }
        return withContext(Dispatchers.IO) {
            // Gives zeros when there is no backend or no statistics.
            backend?.getStatistics(tunnel)?.let { s ->
                Stats(s.totalRx(), s.totalTx(), s.lastPeerLastHandshakeMsTimestamp())
            } ?: Stats(0, 0, 0)
        }
    }
}
