/*
 * Validates SSH login fields, runs ServerSetup on an IO thread, streams its log lines into a
 * scrolling view, and saves the returned config only after it parses. The callbacks object links
 * the setup worker to the UI: log lines are posted to the main thread, and host-key questions park
 * the worker until the user answers a dialog. The running flag and the disabled button block a
 * second run until onError resets them, or until success closes the activity.
 */
package com.brineren.vpn

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Server setup over SSH. Collects host + password, runs [ServerSetup], shows
 * live progress, and on success stores the resulting config for connection.
 * The password field is cleared once the run ends. The config is rejected
 * if it does not parse.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var host: EditText
    private lateinit var sshPort: EditText
    private lateinit var user: EditText
    private lateinit var password: EditText
    private lateinit var wgPort: EditText
    private lateinit var btnRun: TextView
    private lateinit var logView: TextView
    private lateinit var scroll: ScrollView

    /**
     * Set true just before launch and cleared only by onError, because the success path finishes
     * the activity instead.
     */
    private var running = false

    private val callbacks = object : ServerSetup.Callbacks {
        override fun log(line: String) {
            runOnUiThread {
                // Lines that arrive after the activity starts closing are dropped rather than
                // written to dead views.
                if (!isFinishing && !isDestroyed) appendLog(line)
            }
        }

        // Runs on the setup worker thread, which runBlocking parks until the dialog answers. The
        // question belongs to the screen's lifecycle, so closing the screen cancels it. Any
        // throwable, including cancellation, counts as a refusal, so the key is never trusted by
        // default.
        override fun confirmHostKey(message: String): Boolean = try {
            runBlocking(lifecycleScope.coroutineContext) { askHostKey(message) }
        } catch (e: Throwable) {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        host = findViewById(R.id.inHost)
        sshPort = findViewById(R.id.inSshPort)
        user = findViewById(R.id.inUser)
        password = findViewById(R.id.inPassword)
        wgPort = findViewById(R.id.inWgPort)
        btnRun = findViewById(R.id.btnRun)
        logView = findViewById(R.id.logView)
        scroll = findViewById(R.id.scroll)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnRun.setOnClickListener { start() }
    }

    private fun start() {
        if (running) return

        val h = host.text.toString().trim()
        // Must start and end with a letter or digit, and dots, underscores and hyphens are allowed
        // only inside. For example "a.b" passes, while "a." or "-a" is rejected.
        if (!h.matches(Regex("^[A-Za-z0-9]([A-Za-z0-9._-]*[A-Za-z0-9])?$"))) {
            toast(getString(R.string.err_host)); return
        }
        // A blank field becomes 22, and text such as "abc" gives null and shows the port error.
        val sp = sshPort.text.toString().trim().ifEmpty { "22" }.toIntOrNull()
        if (sp == null || sp !in 1..65535) {
            toast(getString(R.string.err_port)); return
        }
        val u = user.text.toString().trim().ifEmpty { "root" }
        // A blank field becomes "root", and the name must begin with a letter or underscore.
        if (!u.matches(Regex("^[a-zA-Z_][a-zA-Z0-9_-]*$"))) {
            toast(getString(R.string.err_user)); return
        }
        // The password is not trimmed, because spaces may belong to it.
        val pw = password.text.toString()
        if (pw.isEmpty()) { toast(getString(R.string.err_password)); return }
        // A blank wgPort field becomes 443, with the same range check as the SSH port.
        val wp = wgPort.text.toString().trim().ifEmpty { "443" }.toIntOrNull()
        if (wp == null || wp !in 1..65535) {
            toast(getString(R.string.err_port)); return
        }

        // The flag is set before launching, so a second tap returns early at the top of start.
        setRunning(true)
        logView.text = ""
        logView.visibility = View.VISIBLE

        val params = ServerSetup.Params(h, sp, u, pw, wp)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any failure into a Result, and execution resumes on the main
                // thread of lifecycleScope.
                runCatching { ServerSetup.run(applicationContext, params, callbacks) }
            }
            // Discard the password material regardless of outcome.
            password.setText("")
            result.onSuccess { onConfig(it) }.onFailure { onError(it) }
        }
    }

    private fun onConfig(text: String) {
        // A null parse means the text is unusable, so nothing is stored.
        if (VpnController.parse(text) == null) {
            onError(IllegalStateException(getString(R.string.err_bad_config)))
            return
        }
        runCatching { ConfigStore.save(this, text) }
            .onFailure { onError(it); return }
        ConfigStore.setMode(this, "wg")
        ConfigStore.markEmbeddedSeen(this)

        toast(getString(R.string.setup_done))
        setResult(RESULT_OK)
        finish()
    }

    private fun onError(e: Throwable) {
        // Views may be gone once the activity is closing, so nothing is shown.
        if (isFinishing || isDestroyed) return
        appendLog("✕ " + friendly(e))
        setRunning(false)
    }

    private fun friendly(e: Throwable): String {
        val m = e.message ?: ""
        // The first matching substring wins, so "Connection refused" maps to err_refused. A
        // message containing both "Auth" and "timeout" maps to err_auth.
        return when {
            m.contains("Auth", true) -> getString(R.string.err_auth)
            m.contains("UnknownHost", true) -> getString(R.string.err_unknown_host)
            m.contains("timeout", true) || m.contains("timed out", true) -> getString(R.string.err_timeout)
            m.contains("refused", true) -> getString(R.string.err_refused)
            // Both words must appear before the host-key message is used.
            m.contains("reject", true) && m.contains("HostKey", true) -> getString(R.string.err_hostkey)
            // An empty message falls back to the exception's simple class name.
            m.isEmpty() -> e.javaClass.simpleName
            else -> m
        }
    }

    private fun setRunning(r: Boolean) {
        running = r
        btnRun.isEnabled = !r
        btnRun.alpha = if (r) 0.5f else 1f
        btnRun.setText(if (r) R.string.setup_running else R.string.btn_setup)
    }

    private fun appendLog(line: String) {
        logView.append("$line\n")
        // Posting defers the scroll until the appended text has been laid out.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Ask the user whether to trust the server's host key. Resumes with false
     * when the dialog is cancelled; dismisses the dialog if the coroutine is
     * cancelled.
     */
    private suspend fun askHostKey(message: String): Boolean =
        suspendCancellableCoroutine { cont ->
            val dlg = AlertDialog.Builder(this, R.style.BrutDialog)
                .setTitle(R.string.setup_hostkey_title)
                .setMessage(message + "\n\n" + getString(R.string.setup_hostkey_hint))
                .setPositiveButton(R.string.setup_trust) { _, _ -> if (cont.isActive) cont.resume(true) }
                .setNegativeButton(R.string.setup_cancel) { _, _ -> if (cont.isActive) cont.resume(false) }
                .setOnCancelListener { if (cont.isActive) cont.resume(false) }
                .create()
            dlg.show()
            // If the coroutine is cancelled, the dialog is closed. The isActive checks on the
            // buttons stop a second resume.
            cont.invokeOnCancellation { dlg.dismiss() }
        }

    /**
     * Uses the long duration so that validation errors stay readable.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
