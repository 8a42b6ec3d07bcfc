/*
 * Base class for the Robolectric screen tests. Before each test it takes the tunnel down and
 * resets the xray flags and the setup service's last error; after each test it tears down the
 * activity and stops xray. Its helpers act as a user would: launch, swipe the switch, open
 * settings, copy to the clipboard. launch must come before any helper that reads the activity,
 * since controller is null until then. Work that other threads finish is awaited with waitFor,
 * while idle only runs what the main looper already has queued. The top-level fixtures build
 * configs from fixed keys for every test class.
 */
package com.brineren.vpn

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Drives MainActivity as a user does; each test starts with nothing stored and the tunnel down. */
abstract class Screen {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    @Before
    fun downAndClean() {
        runBlocking { VpnController.disconnect() }
        VpnController.setXrayState(false)
        VpnController.xrayIp = null
        // Tests that need the consent screen set an Intent here and reset it to null themselves.
        ShadowVpnService.setPrepareResult(null) // VPN consent given earlier
        // The private static lastError is cleared by reflection, so an error left by one test
        // doesn't show in the next.
        BrutXrayVpnService::class.java.getDeclaredField("lastError").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        // The safe calls let tests that never launched still tear down.
        controller?.pause()?.stop()?.destroy()
        XrayController.stop()
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /**
     * With 0 it runs tasks already due. A positive ms also moves the paused main-looper clock
     * forward, which is how tests step timers.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, for work that other threads finish. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Fails after 15 s and names the last toast, which usually tells why.
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${toast()}" }
            idle()
            // The real sleep lets background threads make progress between looper runs.
            Thread.sleep(10)
        }
        // Runs any work posted by the thread that made done true.
        idle()
    }

    /** Waits until the tunnel is up and the screen is done connecting. */
    fun connected() = waitFor { up && visible(R.id.onGroup) && text(R.id.serverAction) == str(R.string.action_disconnect) }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    val powerSwitch: PowerSwitchView get() = activity.findViewById(R.id.powerSwitch)
    val up get() = VpnController.state.value == Tunnel.State.UP
    /**
     * Draws the switch onto a shadow canvas and reads the paint of the first circle. onDraw draws
     * exactly one circle, the thumb.
     */
    fun thumbColor() = Canvas().also { powerSwitch.draw(it) }.let { shadowOf(it).getDrawnCircle(0).paint.color }

    /** Drags the power switch's thumb from one end to [toFraction] of its width and lets go. */
    fun swipe(toFraction: Float = 1f, from: Float = 0.1f) {
        val v = powerSwitch
        val t = SystemClock.uptimeMillis()
        val y = v.height / 2f
        // Every event shares one timestamp and is recycled after it is dispatched.
        fun send(action: Int, x: Float) = MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN, v.width * from)
        // A midway MOVE is sent as in a real drag. With the defaults the finger goes from 0.1 to
        // 0.55 to 1.0 of the width; a 0.9 width offset over travel (width minus height) clamps to
        // 1.
        send(MotionEvent.ACTION_MOVE, v.width * (from + toFraction) / 2)
        send(MotionEvent.ACTION_MOVE, v.width * toFraction)
        send(MotionEvent.ACTION_UP, v.width * toFraction)
        idle()
    }

    /** Opens the settings dialog by a tap on the server card and taps [button] in it. */
    fun settings(button: Int) {
        activity.findViewById<View>(R.id.serverCard).performClick()
        idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(button).performClick()
        idle()
    }

    fun clip(text: String) = app.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("config", text))

    fun stored(): String? = ConfigStore.load(app)

    /**
     * Writes the text into the cache directory and returns the File, for servers and picker
     * results.
     */
    fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
}

/**
 * Fixed keys reused in every built config. Some tests replace KEY_B to make a config invalid.
 */
const val KEY_A = "mLLHTBSFX+jnLEepwd3LrFqoz31Usaa4x/YI5Olw6Hk="
const val KEY_B = "6P29zyvV4DlMNaRY6fWWuusx3p68lUS4DCSQjxJ5eSY="

/**
 * awg adds the Jc..H4 lines to the Interface section, and listOfNotNull drops them when awg is
 * false. Lines are joined with \n and have no trailing newline.
 */
fun wgConfig(endpoint: String = "wg.test.example:51820", awg: Boolean = true) = listOfNotNull(
    "[Interface]", "PrivateKey = $KEY_A", "Address = 10.8.0.2/32",
    "Jc = 4\nJmin = 40\nJmax = 70\nS1 = 52\nS2 = 16\nH1 = 1\nH2 = 2\nH3 = 3\nH4 = 4".takeIf { awg },
    "", "[Peer]", "PublicKey = $KEY_B", "Endpoint = $endpoint", "AllowedIPs = 0.0.0.0/0"
).joinToString("\n")

const val UUID_A = "3f1c2b7a-9d4e-4c1a-8b2f-6e5d4c3b2a19"
