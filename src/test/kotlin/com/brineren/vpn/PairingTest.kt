/*
 * Tests pairing the device with a one-time code against a local DeviceApiServer, and how DeviceApi
 * turns HTTP answers into results or error texts. serve starts the server and points the app at it
 * through the brut.api system property; stopServer stops it and clears the property after every
 * test. The dialog tests type codes into the settings link dialog, then check the toast, the
 * stored config, the token and its expiry, and the server card. The refresh test resumes the
 * screen near expiry and checks that the fetched config brings a wg tunnel back up, but leaves the
 * tunnel down when xray mode was up.
 */
package com.brineren.vpn

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import brut.host.DeviceApiServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PairingTest : Screen() {
    /**
     * The config the server hands out. Tests compare stored() against it to show that pairing
     * replaced whatever was stored before.
     */
    private val served = wgConfig("paired.test.example:51820")
    private var server: DeviceApiServer? = null
    /**
     * Seconds since the epoch, the unit in which the tests compare PairingStore expiries.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** The replacement server, with its subscription paid when [paid]: only a test may do that. */
    private fun serve(paid: Boolean) = object : DeviceApiServer(file("served.conf", served)) {
        // This override answers every subscription check, so with paid=false a valid code fails
        // with the inactive-subscription text.
        override fun subscriptionActive(token: String) = paid
    }.start().also { server = it; System.setProperty("brut.api", it.baseUrl) }

    @After
    fun stopServer() {
        server?.stop()
        // Without this, a later test would send its requests to a stopped server.
        System.clearProperty("brut.api")
    }

    private fun codeDialog(): Pair<AlertDialog, EditText> {
        settings(R.id.btnLink)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's window for the first EditText. The !! on the next
        // line makes the test fail at once if there is none.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return dialog to find(dialog.window!!.decorView)!!
    }

    private fun submit(dialog: AlertDialog, input: EditText, code: String) {
        input.setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs only the click's main-thread work. Answers from the server still need waitFor.
        idle()
    }

    @Test
    fun aCodeLinksTheDeviceAndItsConfigIsTheOneUsed() {
        val api = serve(paid = true)
        launch()
        // A vless link is imported first, so the test shows that pairing replaces it and switches
        // the mode to wg.
        clip("vless://$UUID_A@edge.test.example:443")
        settings(R.id.btnImportClipboard)
        val (dialog, input) = codeDialog()
        submit(dialog, input, api.issueCode())
        waitFor { toast() == str(R.string.link_done) }
        assertFalse(dialog.isShowing)
        assertEquals(served, stored())
        assertTrue(PairingStore.token(app)!!.isNotEmpty())
        // More than 80,000 s remaining, which is over 22 hours.
        assertTrue(PairingStore.expires(app) > now() + 80_000)
        assertEquals("paired.test.example", text(R.id.serverTitle))
        assertEquals("wg", ConfigStore.mode(app))
        swipe()
        connected()
        // After connecting, the paired config is still the stored one, so connecting did not swap
        // in the embedded default.
        assertEquals(served, stored())
        assertEquals("paired.test.example", text(R.id.serverTitle))
    }

    @Test
    fun theDialogStaysOpenOnABadCodeAndOnAServerError() {
        val api = serve(paid = false)
        launch()
        val (dialog, input) = codeDialog()
        // A five-digit code gets link_bad_code straight after idle, with no wait on the server.
        submit(dialog, input, "12345")
        assertEquals(str(R.string.link_bad_code), toast())
        // Picks a six-digit code other than the one just issued, so the server answers not found.
        // 999999 is used only if 000000 happens to be the issued code.
        submit(dialog, input, "000000".takeIf { it != api.issueCode() } ?: "999999")
        waitFor { toast() == "Код не найден" }
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        val code = api.issueCode()
        submit(dialog, input, code)
        // With paid=false, a real code fails on the subscription check.
        waitFor { toast() == "Подписка неактивна" }
        assertTrue(dialog.isShowing)
        // A token is saved even though no config is, and the next step shows the code can't be
        // redeemed a second time.
        assertTrue(PairingStore.token(app) != null)
        assertNull(stored())
        submit(dialog, input, code)
        waitFor { toast() == "Код уже использован" }
    }

    @Test
    fun returningToTheScreenNearExpiryRefreshesAndReconnects() {
        val api = serve(paid = true)
        // Links directly through DeviceApi to get a real token, without using the dialog.
        val token = runBlocking { DeviceApi.link(api.issueCode(), "pub", "test") }.getOrThrow()
        PairingStore.saveToken(app, token)
        // 1000 s left is outside the 300 s refresh window, so launching keeps this config.
        PairingStore.saveExpires(app, now() + 1000)
        ConfigStore.save(app, wgConfig())
        ConfigStore.markEmbeddedSeen(app)
        launch()
        swipe()
        connected()
        assertEquals(wgConfig(), stored())

        // 250 s left falls inside the window, and the pause-resume cycle triggers the check.
        PairingStore.saveExpires(app, now() + 250)
        controller!!.pause().resume()
        waitFor { stored() == served && up }
        assertTrue(PairingStore.expires(app) > now() + 80_000)
        assertEquals("paired.test.example", text(R.id.serverTitle))

        // With an xray tunnel up the new config is only stored; the engine is not started beside it.
        runBlocking { VpnController.disconnect() }
        ConfigStore.setMode(app, "xray")
        // Marks xray as up without starting anything.
        VpnController.setXrayState(true)
        idle()
        ConfigStore.save(app, wgConfig())
        PairingStore.saveExpires(app, now() + 250)
        controller!!.pause().resume()
        waitFor { stored() == served }
        // Gives any engine start time to show up in the state before up is read.
        Thread.sleep(300)
        idle()
        VpnController.refresh()
        assertFalse(up)
    }

    @Test
    fun needsRefreshWithinFiveMinutesOrWithoutExpiry() {
        assertFalse(PairingStore.needsRefresh(app, 0))
        PairingStore.saveToken(app, "t")
        // A token with no saved expiry always needs a refresh.
        assertTrue(PairingStore.needsRefresh(app, 0))
        PairingStore.saveExpires(app, 10_000)
        // With expiry 10,000: at 9,699 there are 301 s left, so no refresh; at 9,700 there are
        // exactly 300, so refresh. The window includes its bound.
        assertFalse(PairingStore.needsRefresh(app, 9_699))
        assertTrue(PairingStore.needsRefresh(app, 9_700))
        PairingStore.clear(app)
        // clear drops the token too, and without a token no refresh is needed.
        assertFalse(PairingStore.needsRefresh(app, 9_700))
    }

    @Test
    fun deviceApiTurnsEachAnswerIntoAResultOrAText() {
        var answer = 200 to ""
        // Port 0 lets the OS choose a free port. Every /api/ request gets whatever pair answer
        // holds at that moment.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/") { ex ->
                val body = answer.second.toByteArray()
                // For HttpServer a length of -1 means no body, while 0 would mean a chunked body.
                ex.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("brut.api", "http://127.0.0.1:${http.address.port}/api")
        try {
            fun fail(status: Int, body: String): String? {
                answer = status to body
                // Returns the failure message, or null when the call succeeded.
                return runBlocking { DeviceApi.link("123456", "p", "n") }.exceptionOrNull()?.message
            }
            assertEquals("Код не найден", fail(404, ""))
            // For 410 the body decides the text: one that mentions being used (uppercase USED
            // still counts), one that mentions expiry, or a combined text when it names neither.
            assertEquals("Код уже использован", fail(410, "{\"error\":\"Code USED\"}"))
            assertEquals("Код истёк", fail(410, "code expired"))
            assertEquals("Код истёк или уже использован", fail(410, ""))
            assertEquals("Устройство не привязано", fail(401, ""))
            assertEquals("Подписка неактивна", fail(403, ""))
            assertEquals("Слишком много попыток, подождите", fail(429, ""))
            assertEquals("Сервер не понял запрос", fail(400, ""))
            assertEquals("Ошибка на сервере", fail(502, ""))
            // 502 gets the plain server-error text. An unlisted status such as 418 gets the same
            // text with its code added.
            assertEquals("Ошибка на сервере (418)", fail(418, ""))
            // A 200 counts as success only when the body is JSON with ok true and a token. HTML,
            // ok false, or a missing token all give the unclear-answer text.
            assertEquals("Непонятный ответ сервера", fail(200, "<html>"))
            assertEquals("Непонятный ответ сервера", fail(200, "{\"ok\":false,\"token\":\"t\"}"))
            assertEquals("Непонятный ответ сервера", fail(200, "{\"ok\":true}"))
            assertNull(fail(200, "{\"ok\":true,\"token\":\"t\"}"))

            answer = 200 to "{\"ok\":true,\"config\":\"c\",\"ttl\":600}"
            val cfg = runBlocking { DeviceApi.fetchConfig("t") }.getOrThrow()
            // ttl is in seconds and becomes an absolute expiry. The ten-second range allows for
            // time passing during the call.
            assertTrue(cfg.expires in now() + 590..now() + 600)
            answer = 200 to "{\"ok\":true,\"config\":\"\"}"
            assertEquals("Сервер не вернул конфиг", runBlocking { DeviceApi.fetchConfig("t") }.exceptionOrNull()?.message)
        } finally {
            http.stop(0)
        }
        // brut.api still points at the closed port, so the call fails to connect and gives the
        // no-connection text.
        assertEquals("Нет связи с сервером", runBlocking { DeviceApi.link("1", "p", "n") }.exceptionOrNull()?.message)
    }
}
