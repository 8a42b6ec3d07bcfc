/*
 * Runs a full-device VPN from the stored VLESS key by chaining three pieces: the Xray core
 * listening as a local SOCKS5 proxy, a TUN interface from VpnService, and TProxyService, which
 * reads the TUN descriptor and forwards its traffic to that proxy. startVpn does this in order on
 * an IO coroutine, because the proxy must accept connections before the TUN is handed over. Once
 * started, it publishes server, traffic counters and exit IP through VpnController, polling them
 * from coroutines on the shared scope. stopVpn and finishWithError tear down in reverse order, and
 * the companion's isRunning and lastError expose the outcome to callers.
 */
package com.brineren.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.amnezia.awg.hevtunnel.TProxyService

class BrutXrayVpnService : VpnService() {

    /**
     * Holds the startup coroutine; the stats and IP coroutines run as siblings on scope, so
     * cancelling scope ends all of them.
     */
    private var job: Job? = null
    private var scope: CoroutineScope? = null
    private var tun: ParcelFileDescriptor? = null

    /**
     * Any intent other than ACTION_STOP, including a null intent from a sticky restart, starts the
     * VPN.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                stopSelf()
                return Service.START_NOT_STICKY
            }
            else -> startVpn()
        }
        return Service.START_STICKY
    }

    /**
     * Returns at once and records lastError when no stored key parses, so callers can read why
     * nothing started.
     */
    private fun startVpn() {
        // A start that is still in progress counts as running, so a second request starts nothing.
        if (isRunning || job?.isActive == true) return
        lastError = null
        val cfg = ConfigStore.loadVless(this)?.let { VlessConfig.parse(it) }
        if (cfg == null) {
            lastError = "Не найден корректный ключ VLESS"
            stopSelf()
            return
        }
        // Binds this process to the current physical network before the TUN exists.
        bindToPhysicalNetwork()
        startForeground(NOTIFICATION_ID, buildNotification())

        // SupervisorJob keeps a failure in one child, such as the stats loop, from cancelling the
        // others.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        job = s.launch {
            try {
                // Every failure branch sets lastError before finishWithError, so the message
                // survives the teardown that follows.
                XrayController.start(this@BrutXrayVpnService, cfg).getOrElse {
                    lastError = "Ядро Xray не запустилось: ${it.message}"
                    finishWithError()
                    return@launch
                }
                // With the 400 ms connect timeout and 250 ms pause in waitSocks, 10 s allows about
                // 15 attempts if each connect times out, or about 40 if refusals come back
                // instantly.
                if (!waitSocks(10_000)) {
                    lastError = "Ядро Xray не открыло SOCKS-порт $SOCKS_PORT"
                    finishWithError()
                    return@launch
                }
                val pfd = establishTun()
                if (pfd == null) {
                    lastError = "Не удалось поднять TUN-интерфейс"
                    finishWithError()
                    return@launch
                }
                val hevFile = writeHevConfig()
                // The YAML must be written first, since TProxyService is given its path together
                // with the raw TUN descriptor.
                TProxyService.TProxyStartService(hevFile.absolutePath, pfd.fd)
                // isRunning becomes true only here, after every stage has succeeded.
                isRunning = true
                VpnController.xrayRx = 0L
                VpnController.xrayTx = 0L
                VpnController.xrayIp = null
                VpnController.xrayServer = "${cfg.host}:${cfg.port}"
                VpnController.setXrayState(true)
                startStats()
                startIpFetch()
                Log.i(TAG, "VPN поднят: tun fd=${pfd.fd}, socks=$SOCKS_PORT")
            } catch (t: Throwable) {
                // A stop cancels this startup; it ends here without an error of its own.
                if (t is CancellationException) throw t
                Log.e(TAG, "Ошибка запуска VPN", t)
                lastError = t.message ?: t.javaClass.simpleName
                finishWithError()
            }
        }
    }

    private fun bindToPhysicalNetwork() {
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.activeNetwork?.let { cm.bindProcessToNetwork(it) }
        }.onFailure { Log.w(TAG, "bindProcessToNetwork", it) }
    }

    private fun establishTun(): ParcelFileDescriptor? {
        // Closes any earlier interface so that only one descriptor is ever held in tun.
        closeTun()
        val builder = Builder()
            .setSession("BRUT")
            .setMtu(TUN_MTU)
            .setBlocking(false)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // Keep the app's own traffic (the Xray core) outside the tunnel
        runCatching { builder.addDisallowedApplication(packageName) }
        // establish returns null when VPN permission has not been granted or was revoked, and
        // startVpn reports that as a TUN failure.
        val pfd = builder.establish() ?: return null
        tun = pfd
        return pfd
    }

    /**
     * Rewritten on every start so that the MTU and SOCKS port always match the constants used by
     * the TUN builder and waitSocks.
     */
    private fun writeHevConfig(): File {
        val cfg = File(filesDir, "hev-tunnel.yml")
        val log = File(filesDir, "hev.log")
        val yaml = """
            tunnel:
              mtu: $TUN_MTU
              icmp: 'reply'
            socks5:
              port: $SOCKS_PORT
              address: 127.0.0.1
              udp: 'udp'
            misc:
              task-stack-size: 86016
              connect-timeout: 10000
              read-write-timeout: 300000
              log-file: ${log.absolutePath}
              log-level: info
        """.trimIndent()
        cfg.writeText(yaml, Charsets.UTF_8)
        return cfg
    }

    /**
     * Only tests whether a TCP connect to the port succeeds and never speaks SOCKS; any exception
     * counts as not ready. A stop that cancels the startup ends the wait with CancellationException.
     */
    private suspend fun waitSocks(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val ok = runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 400)
                }
                true
            }.getOrDefault(false)
            currentCoroutineContext().ensureActive()
            if (ok) return true
            delay(250)
        }
        return false
    }

    /**
     * Runs until scope is cancelled; a failing or short stats read keeps the previous values.
     */
    private fun startStats() {
        scope?.launch {
            while (true) {
                runCatching {
                    val s = TProxyService.TProxyGetStats()
                    // Element 3 goes to xrayRx and element 1 to xrayTx, so at least four entries
                    // are required.
                    if (s != null && s.size >= 4) {
                        VpnController.xrayRx = s[3]
                        VpnController.xrayTx = s[1]
                    }
                }
                delay(1_000)
            }
        }
    }

    /**
     * Tries up to 8 times with 1.5 s gaps and stops at the first address found; if every try
     * fails, xrayIp stays null.
     */
    private fun startIpFetch() {
        scope?.launch {
            repeat(8) {
                val ip = fetchIpViaSocks()
                if (ip != null) {
                    VpnController.xrayIp = ip
                    return@launch
                }
                delay(1_500)
            }
        }
    }

    /**
     * Speaks SOCKS5 by hand to reach a public IP echo service through the proxy, then scans the
     * plain HTTP reply for the first dotted IPv4 address; any I/O error gives null.
     */
    private fun fetchIpViaSocks(): String? = runCatching {
        Socket().use { s ->
            s.soTimeout = 8_000
            s.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 6_000)
            val out = s.getOutputStream()
            val input = s.getInputStream()
            // SOCKS5 greeting offering only "no authentication"
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val greet = ByteArray(2)
            // The second byte of the reply is the method the proxy chose, and anything other than
            // 0 means no-authentication was refused.
            if (input.read(greet) < 2 || greet[1].toInt() != 0) return null
            // SOCKS5 CONNECT by domain name to port 80
            val host = "api.ipify.org"
            out.write(
                byteArrayOf(0x05, 0x01, 0x00, 0x03, host.length.toByte()) +
                    host.toByteArray(Charsets.UTF_8) +
                    byteArrayOf(0x00, 0x50)
            )
            out.flush()
            val conn = ByteArray(10)
            // Only the version and reply-code bytes are checked, so a short read of the bound
            // address is tolerated.
            if (input.read(conn) < 2 || conn[1].toInt() != 0) return null
            out.write("GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
            val buf = StringBuilder()
            val b = ByteArray(4096)
            val re = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b")
            while (true) {
                // A read timeout ends the loop without an error, and the text buffered so far is
                // still searched below.
                val n = try { input.read(b) } catch (_: SocketTimeoutException) { break }
                if (n <= 0) break
                // ISO_8859_1 maps each byte to one char, so chunks can be appended without
                // breaking characters across reads.
                buf.append(String(b, 0, n, Charsets.ISO_8859_1))
                re.find(buf.toString())?.value?.let { return it }
            }
            re.find(buf.toString())?.value
        }
    }.getOrNull()

    /**
     * Leaves scope and the foreground notification alone; stopSelf leads to onDestroy, and its
     * stopVpn call finishes that cleanup.
     */
    private fun finishWithError() {
        runCatching { TProxyService.TProxyStopService() }
        XrayController.stop()
        closeTun()
        isRunning = false
        VpnController.setXrayState(false)
        stopSelf()
    }

    /**
     * Each step can run twice without harm, which matters because ACTION_STOP, onRevoke and
     * onDestroy can all reach it.
     */
    private fun stopVpn() {
        runCatching { TProxyService.TProxyStopService() }
            .onFailure { Log.w(TAG, "TProxyStop", it) }
        XrayController.stop()
        closeTun()
        isRunning = false
        VpnController.setXrayState(false)
        // Cancelling scope also stops the stats polling and IP fetch loops.
        scope?.cancel()
        scope = null
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * Called when the system withdraws VPN permission; teardown runs before the base
     * implementation.
     */
    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Creating a channel that already exists is allowed, so calling this on every start is
     * harmless.
     */
    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("BRUT")
            .setContentText("Соединение защищено")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "com.brineren.vpn.action.XRAY_START"
        const val ACTION_STOP = "com.brineren.vpn.action.XRAY_STOP"

        private const val TAG = "BrutXrayVpnService"
        private const val CHANNEL_ID = "brut_vpn"
        private const val NOTIFICATION_ID = 1001
        private const val TUN_ADDRESS = "10.10.0.1"
        private const val TUN_PREFIX = 24
        private const val TUN_MTU = 1500
        private const val SOCKS_PORT = 10808

        /**
         * Volatile because these are written from IO coroutines and read from other threads.
         */
        @Volatile
        var isRunning: Boolean = false
            private set
        @Volatile
        var lastError: String? = null
            private set
    }
}
