/*
 * Tests the WireGuard mode of the main screen: importing a config from the clipboard or a picked
 * file, rejecting bad input, the server card's texts, connecting by swipe, disconnecting by the
 * card or its action, the live figures, and seeding the embedded default. The int seeded in the
 * brut preferences holds the hash of the embedded default last stored. Tests compare it with
 * embeddedText's hash to tell whether the default will replace the stored config on the next
 * connect.
 */
package com.brineren.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WgModeTest : Screen() {
    private fun embedded() = ConfigStore.embeddedText(app)!!
    private fun seeded() = app.getSharedPreferences("brut", Context.MODE_PRIVATE).getInt("seeded", 0)

    @Test
    fun clipboardImportStoresAnAmneziaConfigAndShowsItsServer() {
        launch()
        clip(wgConfig())
        settings(R.id.btnImportClipboard)
        assertEquals(str(R.string.config_saved), toast())
        assertEquals(wgConfig(), stored())
        assertEquals("wg", ConfigStore.mode(app))
        // Importing also records the embedded default as seeded.
        assertEquals(embedded().hashCode(), seeded())
        assertEquals("wg.test.example", text(R.id.serverTitle))
        // The awg lines pick server_sub_awg. The plain config in the file test gets server_sub.
        assertEquals(str(R.string.server_sub_awg, 51820), text(R.id.serverSub))
        assertEquals(str(R.string.hint_swipe), text(R.id.hint))
    }

    @Test
    fun fileImportReadsTheDocumentThePickerReturns() {
        launch()
        settings(R.id.btnImportFile)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = Uri.fromFile(file("client.conf", wgConfig(awg = false)))
        // The file URI is returned as the picker's result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(wgConfig(awg = false), stored())
        assertEquals(str(R.string.server_sub, 51820), text(R.id.serverSub))
    }

    @Test
    fun importRejectsEmptyUnreadableAndBadInputAndKeepsTheStoredConfig() {
        launch()
        clip("  \n")
        settings(R.id.btnImportClipboard)
        assertEquals(str(R.string.err_empty), toast())
        settings(R.id.btnImportFile)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // A URI to a file that doesn't exist gives the same empty-input error.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///missing/x.conf")))
        idle()
        assertEquals(str(R.string.err_empty), toast())
        ConfigStore.save(app, wgConfig())
        // Cases: plain text, a replaced PublicKey, an endpoint without a port, a non-numeric Jc, a
        // config with no Interface section, and a bare Endpoint line.
        for (bad in listOf("hello", wgConfig().replace(KEY_B, "c2hvcnQ="), wgConfig().replace(":51820", ""),
                wgConfig().replace("Jc = 4", "Jc = many"), "[Peer]\nPublicKey = $KEY_B", "Endpoint = x:1")) {
            clip(bad)
            settings(R.id.btnImportClipboard)
            assertEquals(bad, str(R.string.err_bad_config), toast())
            assertNull(bad, VpnController.parse(bad))
        }
        // None of the rejected imports changed the stored config.
        assertEquals(wgConfig(), stored())
        // A bracketed IPv6 endpoint with a port is accepted.
        assertNotNull(VpnController.parse(wgConfig("[2001:db8::1]:443")))
    }

    @Test
    fun serverCardFollowsTheStoredConfig() {
        // With no Endpoint line, the card falls back to the app name, the plain subtitle and a
        // dash for the IP.
        ConfigStore.save(app, wgConfig().lines().filterNot { it.startsWith("Endpoint") }.joinToString("\n"))
        launch()
        assertEquals(str(R.string.app_name), text(R.id.serverTitle))
        assertEquals(str(R.string.server_sub_plain), text(R.id.serverSub))
        assertEquals(str(R.string.ip_label, "—"), text(R.id.ipText))
        ConfigStore.save(app, wgConfig("[2001:db8::1]:443", awg = false))
        activity.render()
        // The brackets are stripped from the IPv6 host.
        assertEquals("2001:db8::1", text(R.id.serverTitle))
        assertEquals(str(R.string.server_sub, 443), text(R.id.serverSub))
        assertEquals(str(R.string.ip_label, "2001:db8::1"), text(R.id.ipText))
    }

    @Test
    fun swipeConnectsWithTheEmbeddedDefaultAndACardTapDisconnects() {
        launch()
        // A non-null prepare result makes the swipe show the consent screen first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        swipe()
        val ask = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        connected()
        // With nothing stored, connecting stores the embedded default.
        assertEquals(embedded(), stored())
        assertEquals(embedded().hashCode(), seeded())
        assertFalse(visible(R.id.offGroup))
        assertEquals(str(R.string.connected), powerSwitch.label)
        // While connected the switch is disabled, so only the card or its action can disconnect.
        assertFalse(powerSwitch.isEnabled)
        // The checked thumb colour, R.color.brut_cyan.
        assertEquals(Color.rgb(0x00, 0xE5, 0xFF), thumbColor())
        assertEquals(str(R.string.action_disconnect), text(R.id.serverAction))
        assertEquals("vpn.brut.example", text(R.id.serverTitle))
        // A reverse swipe, which the disabled switch must ignore.
        swipe(toFraction = 0f, from = 0.9f)
        assertTrue("a disabled switch ignores touches", up)

        activity.findViewById<View>(R.id.serverCard).performClick()
        waitFor { !up && visible(R.id.offGroup) && powerSwitch.isEnabled }
        assertEquals(str(R.string.off), powerSwitch.label)
        assertTrue(powerSwitch.isEnabled)
        assertEquals(Color.WHITE, thumbColor())

        swipe()
        connected()
        // The server card's action button disconnects as well.
        activity.findViewById<View>(R.id.serverAction).performClick()
        waitFor { !up }
    }

    @Test
    fun aShortSwipeSlidesBackAndAsksNothing() {
        launch()
        swipe(toFraction = 0.4f)
        // Half a second covers the 200 ms slide back.
        idle(500)
        assertFalse(up)
        assertNull(stored())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun refusedConsentGivesErrNoPermissionAndSlidesTheSwitchBack() {
        ConfigStore.save(app, wgConfig())
        launch()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        swipe()
        val ask = shadowOf(activity).nextStartedActivityForResult
        // The user refuses consent on the consent screen.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        idle(500)
        assertEquals(str(R.string.err_no_permission), toast())
        assertFalse(up)
    }

    @Test
    fun liveFiguresShowTimerSpeedsAndHandshakeWait() {
        ConfigStore.save(app, wgConfig())
        launch()
        swipe()
        connected()
        assertEquals(str(R.string.hs_wait), text(R.id.hsText))
        // Advances the looper clock 12 s in one-second steps, with short real sleeps for
        // background updates. The handshake text changes to none and the timer passes ten seconds.
        repeat(12) { idle(1000); Thread.sleep(30); idle() }
        waitFor { text(R.id.hsText) == str(R.string.hs_none) }
        assertTrue(text(R.id.timer), text(R.id.timer).startsWith("00:00:1"))
        // No traffic flows, so both speeds show zero.
        assertEquals(str(R.string.speed_fmt, "0.00"), text(R.id.dlValue))
        assertEquals("0.00", text(R.id.speedValue))
    }

    @Test
    fun seedingStoresTheDefaultOnceAndAgainOnlyWhenItChanges() {
        ConfigStore.save(app, wgConfig())
        ConfigStore.markEmbeddedSeen(app)
        launch()
        swipe()
        connected()
        assertEquals("imported config kept while the default is unchanged", wgConfig(), stored())
        activity.findViewById<View>(R.id.serverCard).performClick()
        waitFor { !up && powerSwitch.isEnabled }

        // Any value other than the embedded hash counts as a changed default. commit writes it at
        // once.
        app.getSharedPreferences("brut", Context.MODE_PRIVATE).edit().putInt("seeded", 1).commit()
        swipe()
        connected()
        // The next connect stores the changed default and records its hash.
        assertEquals("a changed default replaces it", embedded(), stored())
        assertEquals(embedded().hashCode(), seeded())
    }
}
