/*
 * Checks the main screen right after a launch with nothing stored: no server, the no-config hint,
 * the off group shown and the switch usable. It also checks that the support button opens a dialog
 * showing the support title and text. Both tests rely on Screen to launch the activity and to read
 * views and dialogs.
 */
package com.brineren.vpn

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest : Screen() {
    @Test
    fun startsWithNoConfigAndTheSwitchOffAndUsable() {
        launch()
        assertEquals(str(R.string.server_none), text(R.id.serverTitle))
        assertEquals(str(R.string.hint_no_config), text(R.id.hint))
        assertTrue(visible(R.id.offGroup))
        assertFalse(visible(R.id.onGroup))
        assertEquals(str(R.string.off), powerSwitch.label)
        assertTrue(powerSwitch.isEnabled)
    }

    @Test
    fun supportButtonOpensTheSupportDialog() {
        launch()
        activity.findViewById<View>(R.id.btnSupport).performClick()
        // The dialog is shown from posted main-thread work, so the looper must run before
        // getLatestDialog can find it.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(str(R.string.support_text), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(str(R.string.support_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }
}
