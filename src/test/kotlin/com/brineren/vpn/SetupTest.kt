/*
 * Runs the server-setup screen end to end against an Apache SSHD server on localhost. The server
 * accepts one user and password. For every command it reads the whole uploaded script from stdin
 * and hands it to reply, which writes the output streams and returns the exit code; tests swap
 * reply to act out failures. open reaches SetupActivity through the main screen's settings. ask
 * and run fill the fields and answer the host-key question. The tests check the stored config, the
 * last line of the log, field checks made before any connection, closing during the host-key
 * question, and that the bundled script parses as bash.
 */
package com.brineren.vpn

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The server being set up is an embedded SSH server whose command plays the uploaded script. */
@RunWith(RobolectricTestRunner::class)
class SetupTest : Screen() {
    private val client = wgConfig("127.0.0.1:51820")
    /**
     * Written on the command thread. Empty means no script was ever received.
     */
    private var scriptSeen = ""

    /** How the server answers the uploaded script: writes to stdout and stderr, gives the exit code. */
    private var reply: (String, OutputStream, OutputStream) -> Int = { script, out, _ ->
        Regex("echo \"(STEP: [^\"]*)\"").findAll(script).forEach { out.write("${it.groupValues[1]}\n".toByteArray()) }
        out.write("---BRUT-CONFIG-BEGIN---\n$client\n---BRUT-CONFIG-END---\n".toByteArray())
        0
    }

    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // The host key is generated when the server starts, so the app asks whether to trust it.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { user, password, _ -> user == "root" && password == "s3cret pass" }
        // Every command, whatever its text, runs the script handler.
        setCommandFactory { _, _ -> ScriptCommand() }
    }

    private inner class ScriptCommand : Command {
        lateinit var input: InputStream
        lateinit var out: OutputStream
        lateinit var err: OutputStream
        lateinit var exit: ExitCallback
        override fun setInputStream(s: InputStream) { input = s }
        override fun setOutputStream(s: OutputStream) { out = s }
        override fun setErrorStream(s: OutputStream) { err = s }
        override fun setExitCallback(c: ExitCallback) { exit = c }
        override fun destroy(channel: ChannelSession) = Unit
        override fun start(channel: ChannelSession, env: org.apache.sshd.server.Environment) {
            // The work runs on its own thread so start returns without blocking the session.
            // readBytes blocks until the client closes its input.
            Thread {
                scriptSeen = input.readBytes().toString(Charsets.UTF_8)
                val code = reply(scriptSeen, out, err)
                // Output is flushed before the exit status is sent, so the client gets all of it
                // first.
                out.flush(); err.flush()
                exit.onExit(code)
            }.start()
        }
    }

    private lateinit var setup: ActivityController<SetupActivity>

    @Before
    fun startServer() { sshd.start() }

    @After
    fun stopServer() { sshd.stop(true) }

    private fun open() {
        // Reuses an activity the test already launched, so anything set up there is kept.
        if (controller == null) launch()
        settings(R.id.btnCreate)
        // SetupActivity is built from the intent MainActivity started when the create button was
        // tapped.
        setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    private fun field(id: Int, value: String) = setup.get().findViewById<EditText>(id).setText(value)
    private fun log() = setup.get().findViewById<TextView>(R.id.logView).text.toString()

    /** Fills the fields, taps run and waits for the host-key question. */
    private fun ask(password: String = "s3cret pass") {
        field(R.id.inHost, "127.0.0.1")
        field(R.id.inSshPort, sshd.port.toString())
        field(R.id.inPassword, password)
        field(R.id.inWgPort, "51820")
        setup.get().findViewById<TextView>(R.id.btnRun).performClick()
        // The only AlertDialog expected here is the host-key question.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    }

    private fun run(password: String = "s3cret pass", trust: Boolean = true) {
        ask(password)
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (trust) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    }

    private fun failsWith(text: String) {
        // A failure ends the log with a ✕ line. trim removes trailing newlines before the check,
        // and the run button must be enabled again.
        waitFor { log().contains("✕") }
        assertTrue(log(), log().trim().endsWith("✕ $text"))
        assertTrue(setup.get().findViewById<TextView>(R.id.btnRun).isEnabled)
    }

    @Test
    fun setupRunsTheScriptOverSshAndItsConfigIsTheOneUsed() {
        launch()
        clip("vless://$UUID_A@edge.test.example:443")
        settings(R.id.btnImportClipboard)
        open()
        val plain = reply
        // Adds 20,000 stderr lines, about 300 KB, before the normal reply, so setup has to succeed
        // despite heavy stderr output.
        reply = { script, out, err -> err.write("apt: unpacking\n".repeat(20_000).toByteArray()); plain(script, out, err) }
        run()
        waitFor { setup.get().isFinishing }
        assertEquals(str(R.string.setup_done), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).resultCode)
        // The script arrived with the port and endpoint filled in.
        assertTrue(scriptSeen.contains("PORT=\"51820\"") && scriptSeen.contains("ENDPOINT=\"127.0.0.1\""))
        assertTrue(log().contains("Установка AmneziaWG") && log().contains(str(R.string.log_done)))
        // The config is stored with a trailing newline added.
        assertEquals(client + "\n", stored())
        // seeded holds the embedded default's hash, so that default won't replace the new config
        // on a later connect.
        assertEquals(ConfigStore.embeddedText(app).hashCode(), app.getSharedPreferences("brut", 0).getInt("seeded", 0))
        assertEquals("", setup.get().findViewById<EditText>(R.id.inPassword).text.toString())
        setup.pause().stop().destroy()
        // The main activity is rendered directly after the setup screen closes.
        activity.render()
        assertEquals("wg", ConfigStore.mode(app))
        assertEquals("127.0.0.1", text(R.id.serverTitle))
    }

    @Test
    fun fieldsAreCheckedBeforeAnyConnection() {
        open()
        // A baseline that passes the checks: blank SSH port, user and WG port, and a password of
        // one space.
        val good = mapOf(R.id.inHost to "vpn.test.example", R.id.inSshPort to "", R.id.inUser to "",
            R.id.inPassword to " ", R.id.inWgPort to "")
        // Hosts with a trailing dot or a leading hyphen, SSH port 0 or not a number, a user
        // starting with a digit, an empty password, and WG port 65536, one above the range.
        val cases = listOf(R.id.inHost to "a." to R.string.err_host, R.id.inHost to "-a" to R.string.err_host,
            R.id.inSshPort to "0" to R.string.err_port, R.id.inSshPort to "abc" to R.string.err_port,
            R.id.inUser to "1root" to R.string.err_user, R.id.inPassword to "" to R.string.err_password,
            R.id.inWgPort to "65536" to R.string.err_port)
        for ((change, error) in cases) {
            good.forEach { (id, v) -> field(id, v) }
            field(change.first, change.second)
            setup.get().findViewById<TextView>(R.id.btnRun).performClick()
            assertEquals(change.second, str(error), toast())
        }
        assertEquals("", log())
        // No log and no SSH session, so every check happened before connecting.
        assertEquals(0, sshd.activeSessions.size)
    }

    @Test
    fun failuresEndTheLogWithAFriendlyText() {
        open()
        run(trust = false)
        failsWith(str(R.string.err_hostkey))

        run(password = "wrong")
        failsWith(str(R.string.err_auth))

        // With an ERR: line on stderr, only the text after ERR: is shown; the other stderr lines
        // are ignored.
        reply = { _, out, err -> out.write("STEP: x\n".toByteArray()); err.write("noise\nERR: нет apt\nmore\n".toByteArray()); 1 }
        run()
        failsWith(str(R.string.err_server, "нет apt"))

        // Without an ERR: line, the last three stderr lines are joined with spaces: a b c d gives
        // b c d.
        reply = { _, _, err -> err.write("a\nb\nc\nd\n".toByteArray()); 2 }
        run()
        failsWith(str(R.string.err_server, "b c d"))

        // No output at all with a non-zero exit gives the generic exit-code text.
        reply = { _, _, _ -> 3 }
        run()
        failsWith(str(R.string.err_server, "код выхода не 0"))

        // Exit 0 without the config markers counts as an empty config, and nothing is stored.
        reply = { _, out, _ -> out.write("STEP: only\n".toByteArray()); 0 }
        run()
        failsWith(str(R.string.err_empty_cfg))
        assertNull(stored())
    }

    @Test
    fun closingTheScreenDuringTheHostKeyQuestionEndsTheSession() {
        open()
        ask()
        setup.pause().stop().destroy()
        waitFor { sshd.activeSessions.isEmpty() }
        // The session ends and the script is never sent.
        assertEquals("", scriptSeen)
    }

    @Test
    fun provisionScriptIsValidBashWithThePlaceholdersAndMarkers() {
        val script = app.resources.openRawResource(R.raw.provision_awg).use { it.readBytes().toString(Charsets.UTF_8) }
        // The placeholders, markers and STEP and ERR lines the app relies on.
        for (part in listOf("__PORT__", "__ENDPOINT__", "---BRUT-CONFIG-BEGIN---", "---BRUT-CONFIG-END---", "echo \"STEP: ", "ERR: "))
            assertTrue(part, script.contains(part))
        val file = File.createTempFile("provision", ".sh").apply { writeText(script); deleteOnExit() }
        // bash -n parses the script without running it. This needs bash on the machine that runs
        // the tests.
        assertEquals(0, ProcessBuilder("bash", "-n", file.path).inheritIO().start().waitFor())
    }
}
