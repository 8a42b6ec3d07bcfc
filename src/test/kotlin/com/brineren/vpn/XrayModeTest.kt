/*
 * Robolectric tests of the VLESS mode. They cover importing a link from the clipboard, starting
 * and stopping BrutXrayVpnService, tearing the tunnel down on revoke or destroy, a stop that races
 * a slow start, and how start errors reach lastError and the hint. They also cover VlessConfig
 * parsing and its Xray JSON. Start and stop requests that the UI issues are taken from the shadow
 * application's started-service queue and delivered by hand to a Robolectric service controller.
 * Later intents reuse that controller with rising start ids, so they reach the same service
 * instance. Whether the core is listening is judged by probing the SOCKS port.
 */
package com.brineren.vpn

import android.content.Intent
import android.view.View
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class XrayModeTest : Screen() {
    /**
     * The percent-encoded spx and fragment are expected to decode to "/path" and "Edge one" (see
     * the parse test).
     */
    private val link = "vless://$UUID_A@edge.test.example:443?security=reality&sni=www.test.example" +
        "&pbk=PUBKEY&sid=ab12&fp=firefox&spx=%2Fpath&flow=xtls-rprx-vision#Edge%20one"

    /**
     * True only if something accepts on loopback at SOCKS_PORT; a refused connect throws and gives
     * false.
     */
    private fun socksOpen() = runCatching { Socket("127.0.0.1", XrayController.SOCKS_PORT).close() }.isSuccess

    /**
     * Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the controller
     * so later intents reach the same service.
     */
    private fun deliver(intent: Intent) = Robolectric.buildService(BrutXrayVpnService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun clipboardImportOfAVlessLinkSwitchesToXray() {
        launch()
        // The padding around the link is expected to be trimmed, since the stored value must equal
        // the bare link.
        clip("  $link\n")
        settings(R.id.btnImportClipboard)
        assertEquals(str(R.string.config_saved), toast())
        assertEquals(link, ConfigStore.loadVless(app))
        assertEquals("xray", ConfigStore.mode(app))
        assertEquals("edge.test.example", text(R.id.serverTitle))
        assertEquals("VLESS · Reality · порт 443", text(R.id.serverSub))

        // A link with a bad UUID must give an error toast and leave the stored link as it was.
        clip(link.replace(UUID_A, "not-a-uuid"))
        settings(R.id.btnImportClipboard)
        assertEquals(str(R.string.err_bad_config), toast())
        assertEquals(link, ConfigStore.loadVless(app))
    }

    @Test
    fun swipeStartsTheServiceAndACardTapStopsIt() {
        ConfigStore.saveVless(app, link)
        ConfigStore.setMode(app, "xray")
        launch()
        swipe()
        // The swipe only requests the service; Robolectric records the intent instead of running
        // it.
        val start = shadowOf(app).nextStartedService
        assertEquals(BrutXrayVpnService.ACTION_START, start.action)
        val service = deliver(start)
        waitFor { up && visible(R.id.onGroup) }
        assertTrue(BrutXrayVpnService.isRunning)
        assertTrue(socksOpen())
        assertEquals("edge.test.example:443", VpnController.xrayServer)
        // No toast may appear during the first 1.3 s of a working connection.
        idle(1300)
        assertNull(toast())

        // The health line is expected to show the server only after xrayIp is set and the looper
        // has idled.
        VpnController.xrayIp = "192.0.2.7"
        idle(1000)
        waitFor { text(R.id.hsText) == "Связь есть · edge.test.example:443" }

        activity.findViewById<View>(R.id.serverCard).performClick()
        idle()
        val stop = shadowOf(app).nextStartedService
        assertEquals(BrutXrayVpnService.ACTION_STOP, stop.action)
        // The stop goes to the same controller as start id 2; afterwards both running flags are
        // false and the SOCKS port is closed.
        service.withIntent(stop).startCommand(0, 2)
        waitFor { visible(R.id.offGroup) }
        assertFalse(up)
        assertFalse(BrutXrayVpnService.isRunning)
        assertFalse(XrayController.isRunning)
        assertFalse(socksOpen())
    }

    @Test
    fun revokeAndDestroyTearTheTunnelDown() {
        ConfigStore.saveVless(app, link)
        // Each ending path is checked on a fresh service.
        for (end in listOf<(BrutXrayVpnService) -> Unit>({ it.onRevoke() }, { it.onDestroy() })) {
            val service = deliver(Intent(app, BrutXrayVpnService::class.java).setAction(BrutXrayVpnService.ACTION_START))
            waitFor { up }
            end(service.get())
            assertFalse(up)
            assertFalse(BrutXrayVpnService.isRunning)
            assertFalse(socksOpen())
        }
    }

    @Test
    fun aStopDuringASlowStartEvenAfterASecondStartLeavesTheTunnelDown() {
        ConfigStore.saveVless(app, link)
        // A listener with a full queue stands for a core that is not accepting yet: the core
        // cannot bind the port and the start's connects time out.
        val port = InetSocketAddress("127.0.0.1", XrayController.SOCKS_PORT)
        // Backlog 1 and no accept: the sequence connects with a 300 ms timeout until one connect
        // fails, which ends it, so the queue is full and later connects time out.
        val busy = ServerSocket().apply { bind(port, 1) }
        val queued = generateSequence { Socket().takeIf { runCatching { it.connect(port, 300) }.isSuccess } }.toList()
        val start = Intent(app, BrutXrayVpnService::class.java).setAction(BrutXrayVpnService.ACTION_START)
        val service = deliver(start)
        // A second START to the same service while the first is still trying.
        service.withIntent(start).startCommand(0, 2)
        Thread.sleep(300)
        // The STOP, start id 3, arrives about 300 ms into the slow start.
        service.withIntent(Intent(start).setAction(BrutXrayVpnService.ACTION_STOP)).startCommand(0, 3)
        queued.forEach { it.close() }
        busy.close()
        // The test holds the port again for 1.5 s; the tunnel must stay down and lastError stay
        // null, so the cancelled start may report no failure.
        ServerSocket().apply { bind(port) }.use {
            Thread.sleep(1500)
            assertFalse(up)
            assertFalse(BrutXrayVpnService.isRunning)
            assertNull(BrutXrayVpnService.lastError)
        }
    }

    @Test
    fun startFailuresLandInLastErrorAndOnTheHint() {
        val start = Intent(app, BrutXrayVpnService::class.java).setAction(BrutXrayVpnService.ACTION_START)
        deliver(start)
        assertEquals("Не найден корректный ключ VLESS", BrutXrayVpnService.lastError)

        ConfigStore.saveVless(app, link)
        ConfigStore.setMode(app, "xray")
        // A non-null prepare result means VPN consent is missing, so establishing the TUN gives
        // null.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        deliver(start)
        // The failure must also stop the core and free the SOCKS port.
        waitFor { BrutXrayVpnService.lastError != null && !XrayController.isRunning && !socksOpen() }
        assertEquals("Не удалось поднять TUN-интерфейс", BrutXrayVpnService.lastError)
        assertFalse(up)
        launch()
        assertEquals("Не удалось поднять TUN-интерфейс", text(R.id.hint))
    }

    @Test
    fun parseReadsRealityTlsAndIpv6LinksAndRejectsBadOnes() {
        val reality = VlessConfig.parse(link)!!
        assertEquals(VlessConfig(UUID_A, "edge.test.example", 443, "Edge one", "reality", "www.test.example",
            "PUBKEY", "ab12", "firefox", "/path", "xtls-rprx-vision", null), reality)

        // This checks an upper-case scheme, a bracketed IPv6 host (stored without brackets), peer
        // taken as the SNI, and an empty shortId when sid is absent.
        val tls = VlessConfig.parse("VLESS://$UUID_A@[2001:db8::5]:8443?security=tls&peer=cdn.test.example&alpn=h2,http%2F1.1")!!
        assertEquals("2001:db8::5", tls.host)
        assertEquals(8443, tls.port)
        assertEquals("cdn.test.example", tls.sni)
        assertEquals("", tls.shortId)
        // With no security parameter, security defaults to reality.
        assertEquals("reality", VlessConfig.parse("vless://$UUID_A@h.test.example:1")!!.security)

        // Rejected in order: a non-UUID id, ports 0, 65536 and "x", a missing port, a missing user
        // and another scheme.
        for (bad in listOf("vless://nope@h.test.example:443", "vless://$UUID_A@h.test.example:0",
                "vless://$UUID_A@h.test.example:65536", "vless://$UUID_A@h.test.example:x",
                "vless://$UUID_A@h.test.example", "vless://h.test.example:443", "vmess://$UUID_A@h:1"))
            // The bad link is the assertion message, so a failure names it.
            assertNull(bad, VlessConfig.parse(bad))
    }

    @Test
    fun xrayJsonCarriesTheUserStreamSettingsAndEscapes() {
        // The port argument, 10808, must become the first inbound's port.
        val json = JSONObject(VlessConfig.parse("$link&alpn=h2")!!.toXrayJson(10808))
        assertEquals(10808, json.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        val out = json.getJSONArray("outbounds").getJSONObject(0)
        val user = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals(UUID_A, user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val reality = out.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("PUBKEY", reality.getString("publicKey"))
        assertEquals("ab12", reality.getString("shortId"))
        assertEquals("/path", reality.getString("spiderX"))
        assertEquals("firefox", reality.getString("fingerprint"))

        // Quote, backslash, newline, carriage return, tab and a control character must all survive
        // the JSON round trip and appear escaped in the raw text.
        val odd = "a\"b\\c\nd\re\tf\u0001g"
        // The alpn "h2, http/1.1" is split on commas and trimmed, so index 1 is "http/1.1".
        val tls = VlessConfig(UUID_A, "h", 1, "", "tls", odd, null, null, null, null, null, "h2, http/1.1")
        val stream = JSONObject(tls.toXrayJson(1)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals(odd, stream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("http/1.1", stream.getJSONObject("tlsSettings").getJSONArray("alpn").getString(1))
        assertTrue(tls.toXrayJson(1).contains("a\\\"b\\\\c\\nd\\re\\tf\\u0001g"))
    }
}
