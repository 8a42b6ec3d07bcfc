/*
 * Uploads a bash provisioning script over an SSH password session, runs it, and collects the
 * client config it prints between two marker lines. run loads the raw script, fills in the port
 * and endpoint placeholders, opens the session and disconnects it even on failure. execute streams
 * the script into a remote exec channel, turns STEP: lines into progress logs and gathers the
 * config. serverError builds the exception message from stderr after a nonzero exit. Progress and
 * host-key approval go through Callbacks on the calling thread, which blocks on network I/O
 * throughout.
 */
package com.brineren.vpn

import android.content.Context
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayOutputStream

/**
 * Connects to a server over SSH, runs the provisioning script
 * (R.raw.provision_awg) and returns the client config it prints.
 * The script is sent via stdin.
 */
object ServerSetup {

    class Params(
        val host: String,
        val sshPort: Int,
        val user: String,
        val password: String,
        val wgPort: Int
    )

    /** Progress callbacks. */
    interface Callbacks {
        fun log(line: String)

        /** Ask the user to approve a host key. */
        fun confirmHostKey(message: String): Boolean
    }

    /**
     * Returns the config with one trailing newline; throws when connecting fails, when the script
     * exits nonzero or when it prints no config.
     */
    fun run(context: Context, p: Params, cb: Callbacks): String {
        // Carriage returns are stripped so a script saved with CRLF endings still runs under bash;
        // every __PORT__ and __ENDPOINT__ in the text is replaced.
        val script = context.resources.openRawResource(R.raw.provision_awg)
            .use { String(it.readBytes(), Charsets.UTF_8) }
            .replace("\r", "")
            .replace("__PORT__", p.wgPort.toString())
            .replace("__ENDPOINT__", p.host)

        cb.log(context.getString(R.string.log_connecting, p.host, p.sshPort))
        val session = JSch().getSession(p.user, p.host, p.sshPort).apply {
            setPassword(p.password)
            // Host key prompts are passed on to the user via Callbacks.
            setUserInfo(object : UserInfo {
                override fun getPassphrase(): String? = null

                override fun getPassword(): String = p.password

                override fun promptPassword(message: String?): Boolean = true

                override fun promptPassphrase(message: String?): Boolean = false

                // Unknown or changed host keys reach the user through confirmHostKey; answering
                // false rejects the key, so connect fails.
                override fun promptYesNo(message: String?): Boolean =
                    cb.confirmHostKey(message ?: "")

                override fun showMessage(message: String?) = Unit
            })
            setConfig("PreferredAuthentications", "password,keyboard-interactive")
            setServerAliveInterval(15_000)
        }
        // Timeouts are in milliseconds: 20 s to connect, then keep-alives every 15 s.
        session.connect(20_000)
        try {
            cb.log(context.getString(R.string.log_connected))
            return execute(context, session, script, p, cb)
        } finally {
            session.disconnect()
        }
    }

    private const val BEGIN = "---BRUT-CONFIG-BEGIN---"
    private const val END = "---BRUT-CONFIG-END---"

    private fun execute(
        context: Context, session: Session, script: String, p: Params, cb: Callbacks
    ): String {
        // Root needs no sudo; for other users sudo -n never prompts, so an account without
        // passwordless sudo gets a nonzero exit instead of hanging.
        val sudo = if (p.user == "root") "" else "sudo -n "
        // The script is written from stdin to a new temp file that mktemp creates with a random
        // name, run with its own stdin from /dev/null, then the file is removed; rc keeps the
        // script's exit status so the removal doesn't replace it.
        val command = "f=\$(mktemp) && cat > \"\$f\" && chmod 700 \"\$f\" && " +
            "$sudo" + "bash \"\$f\" </dev/null; rc=\$?; " +
            "rm -f \"\$f\"; exit \$rc"

        val ch = session.openChannel("exec") as ChannelExec
        ch.setCommand(command)
        // This setter feeds the channel's stdin; the getter on the next line returns remote
        // stdout, taken before connect so early output is not lost. Stderr goes straight into a
        // buffer, so a long stderr cannot fill a pipe and stall stdout.
        ch.inputStream = script.toByteArray(Charsets.UTF_8).inputStream()
        val out = ch.inputStream
        val errText = ByteArrayOutputStream().also { ch.setErrStream(it) }
        ch.connect(20_000)
        cb.log(context.getString(R.string.log_running))

        val config = StringBuilder()
        var inConf = false
        // Reads until remote stdout closes. STEP: is checked first, so a STEP line is logged even
        // between the markers, and marker lines are never stored.
        out.bufferedReader().forEachLine { line ->
            when {
                line.startsWith("STEP:") -> cb.log(line.removePrefix("STEP:").trim())
                line.trim() == BEGIN -> inConf = true
                line.trim() == END -> inConf = false
                inConf -> config.append(line).append('\n')
            }
        }
        var spins = 0
        // exitStatus is not set until the channel closes, so this waits up to 600 × 100 ms = 60 s.
        while (!ch.isClosed && spins < 600) {
            Thread.sleep(100)
            spins++
        }
        val status = ch.exitStatus
        ch.disconnect()

        if (status != 0) {
            val stderr = errText.toString("UTF-8")
            throw IllegalStateException(serverError(context, stderr))
        }
        val conf = config.toString().trim()
        if (conf.isEmpty()) throw IllegalStateException(context.getString(R.string.err_empty_cfg))
        cb.log(context.getString(R.string.log_done))
        return conf + "\n"
    }

    /**
     * Uses the last stderr line starting with `ERR:`; when there is none, the
     * last few stderr lines are shown instead of a bare exit code.
     */
    private fun serverError(context: Context, stderr: String): String {
        val lines = stderr.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // E.g. stderr "x\nERR: no apt\n" gives "no apt"; without any ERR: line, the last three
        // non-blank lines are joined and cut to 400 chars, with a fixed text when stderr is empty.
        val err = lines.lastOrNull { it.startsWith("ERR:") }?.removePrefix("ERR:")?.trim()
        val detail = err ?: lines.takeLast(3).joinToString(" ").take(400)
            .ifEmpty { "код выхода не 0" }
        return context.getString(R.string.err_server, detail)
    }
}
