package com.brineren.vpn

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class MainActivity : AppCompatActivity() {

    private lateinit var root: ViewGroup
    private lateinit var offGroup: View
    private lateinit var onGroup: View
    private lateinit var powerSwitch: PowerSwitchView
    private lateinit var hint: TextView

    private lateinit var timer: TextView
    private lateinit var speedValue: TextView
    private lateinit var ipText: TextView
    private lateinit var hsText: TextView

    private lateinit var dlValue: TextView
    private lateinit var ulValue: TextView
    private lateinit var dlSpark: SparklineView
    private lateinit var ulSpark: SparklineView

    private lateinit var serverTitle: TextView
    private lateinit var serverSub: TextView
    private lateinit var serverAction: TextView

    /**
     * Up state seen by the previous render(). A change triggers the fade and the stats reset, and
     * maybeRefreshPairing reads it to decide whether to reconnect with a new config.
     */
    private var lastUp = false
    /**
     * True while a connect or disconnect is in flight. startConnect and disconnect return early
     * while it is set, and render disables the controls. It is only written through setBusy, so
     * the screen always redraws when it changes.
     */
    private var busy = false

    // системный диалог «разрешить VPN»
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) connect() else {
            // Any result other than RESULT_OK counts as a refusal, including the user backing out
            // of the system prompt.
            toast(getString(R.string.err_no_permission))
            powerSwitch.setChecked(false) // вернуть ползунок
        }
    }

    // выбор файла конфигурации через системный пикер
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) importConfig(runCatching {
            // A failed open or read becomes null through runCatching, and a null stream also gives
            // null; importConfig reports either case as empty input.
            contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        root = findViewById(R.id.root)
        offGroup = findViewById(R.id.offGroup)
        onGroup = findViewById(R.id.onGroup)
        powerSwitch = findViewById(R.id.powerSwitch)
        hint = findViewById(R.id.hint)
        timer = findViewById(R.id.timer)
        speedValue = findViewById(R.id.speedValue)
        ipText = findViewById(R.id.ipText)
        hsText = findViewById(R.id.hsText)
        dlValue = findViewById(R.id.dlValue)
        ulValue = findViewById(R.id.ulValue)
        dlSpark = findViewById(R.id.dlSpark)
        ulSpark = findViewById(R.id.ulSpark)
        serverTitle = findViewById(R.id.serverTitle)
        serverSub = findViewById(R.id.serverSub)
        serverAction = findViewById(R.id.serverAction)

        // init must run before anything reads VpnController.state, which the click handlers and
        // render() below both use.
        VpnController.init(this)
        VpnController.refresh()

        powerSwitch.onToggle = { wantOn ->
            if (wantOn) startConnect() else disconnect()
        }
        findViewById<View>(R.id.btnSupport).setOnClickListener { showSupport() }

        // тап по плашке сервера: при работе — отключиться, иначе — открыть настройки
        findViewById<View>(R.id.serverCard).setOnClickListener {
            // The card and its action label share this rule, so tapping either one does the same
            // thing.
            if (VpnController.state.value == Tunnel.State.UP) disconnect() else showSettings()
        }
        serverAction.setOnClickListener {
            if (VpnController.state.value == Tunnel.State.UP) disconnect() else showSettings()
        }

        // repeatOnLifecycle cancels both child coroutines when the activity stops and relaunches
        // them on start, so the tick loop never touches views in the background. Each state
        // emission triggers a full render.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { VpnController.state.collect { render() } }
                launch { tickLoop() }
            }
        }
        // Draws the screen at once instead of waiting for the collector, which only begins once
        // the activity reaches STARTED.
        render()
    }

    override fun onResume() {
        super.onResume()
        render()
        // Re-rendering here shows any stored config that changed while the activity was paused.
        // The refresh check then runs on every return to the screen.
        maybeRefreshPairing()
    }

    // === Связка устройства (вход по коду) ===

    private fun showPairing() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = getString(R.string.link_code_hint)
        }
        val dialog = AlertDialog.Builder(this, R.style.BrutDialog)
            .setTitle(R.string.link_device)
            .setMessage(R.string.link_device_hint)
            .setView(input)
            .setPositiveButton(R.string.link_do, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The positive button is built with a null listener and its click handler is replaced
        // here, because the default handler would dismiss the dialog on every tap. This keeps the
        // dialog open after a bad code or a failed pairing.
        dialog.setOnShowListener {
            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            ok.setOnClickListener {
                val code = input.text.toString().trim()
                // Anything other than exactly six characters after trimming is rejected; for
                // example, "12345" only shows a toast.
                if (code.length != 6) { toast(getString(R.string.link_bad_code)); return@setOnClickListener }
                // Disabling the button blocks repeat requests while pairing runs; the callback
                // re-enables it only on failure.
                ok.isEnabled = false
                pairDevice(code) { if (it) dialog.dismiss() else ok.isEnabled = true }
            }
        }
        dialog.show()
    }

    /**
     * Runs on the main-thread lifecycle scope, and only identity creation moves to IO. The flow
     * links the device's public key using the code, stores the returned token, then fetches the
     * config at once. If linking succeeds but the fetch fails, the token stays stored and
     * done(false) is reported.
     */
    private fun pairDevice(code: String, done: (Boolean) -> Unit) {
        lifecycleScope.launch {
            val identity = withContext(Dispatchers.IO) { DeviceIdentity.getOrCreate(this@MainActivity) }
            val link = DeviceApi.link(code, identity.publicKeyBase64, DeviceIdentity.deviceName())
            // return@launch ends the coroutine, so getOrThrow on the next line only runs after a
            // successful link.
            link.onFailure { toast(it.message ?: getString(R.string.err_generic, "")); done(false); return@launch }
            val token = link.getOrThrow()
            PairingStore.saveToken(this@MainActivity, token)

            DeviceApi.fetchConfig(token).onSuccess { cfg ->
                ConfigStore.save(this@MainActivity, cfg.config)
                ConfigStore.setMode(this@MainActivity, "wg")
                ConfigStore.markEmbeddedSeen(this@MainActivity)
                PairingStore.saveExpires(this@MainActivity, cfg.expires)
                toast(getString(R.string.link_done))
                render(); done(true)
            }.onFailure {
                toast(it.message ?: getString(R.string.err_generic, "")); done(false)
            }
        }
    }

    /**
     * Does nothing without a stored token or before PairingStore reports a refresh is due, and a
     * failed fetch is silent. If the last render saw the tunnel up in wg mode, the new config is
     * applied by disconnecting and reconnecting; a running xray tunnel is left alone. Each step is
     * wrapped in runCatching so that one failure cannot stop the render.
     */
    private fun maybeRefreshPairing() {
        val token = PairingStore.token(this) ?: return
        if (!PairingStore.needsRefresh(this)) return
        lifecycleScope.launch {
            DeviceApi.fetchConfig(token).onSuccess { cfg ->
                ConfigStore.save(this@MainActivity, cfg.config)
                PairingStore.saveExpires(this@MainActivity, cfg.expires)
                if (lastUp && ConfigStore.mode(this@MainActivity) != "xray") {
                    runCatching { VpnController.disconnect() }
                    loadConfig()?.let { runCatching { VpnController.connect(it) } }
                }
                render()
            }
        }
    }

    // === Подключение ===

    private fun startConnect() {
        if (busy) return
        // режим xray: нужна сохранённая ссылка vless://
        if (ConfigStore.mode(this) == "xray") {
            if (ConfigStore.loadVless(this) == null) {
                toast(getString(R.string.hint_no_config))
                powerSwitch.setChecked(false); return
            }
            // prepare returns an Intent when the user's consent is still needed and null once it
            // is granted. The consent result comes back through vpnPermission, which then calls
            // connect().
            val prep = VpnService.prepare(this)
            if (prep != null) vpnPermission.launch(prep) else connect()
            return
        }
        // режим wg: сначала подставить вшитый конфиг
        seedDefaultConfig()
        if (loadConfig() == null) {
            toast(getString(R.string.hint_no_config)); powerSwitch.setChecked(false); return
        }
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else connect()
    }

    /**
     * Dispatches on mode again because the permission callback also lands here. The config is
     * reloaded instead of reusing the one startConnect checked.
     */
    private fun connect() {
        if (ConfigStore.mode(this) == "xray") { connectXray(); return }
        val cfg = loadConfig() ?: run {
            toast(getString(R.string.err_bad_config)); powerSwitch.setChecked(false); return
        }
        // busy is cleared after the try/catch on both success and failure, so the switch always
        // becomes usable again. A failure also slides the switch back off.
        setBusy(true)
        lifecycleScope.launch {
            try {
                VpnController.connect(cfg)
            } catch (e: Throwable) {
                toast(getString(R.string.err_generic, e.message ?: ""))
                powerSwitch.setChecked(false)
            }
            setBusy(false)
        }
    }

    /**
     * Starting the service gives no callback. Instead, busy is cleared after a fixed 1200 ms and
     * the service's lastError is checked once. An error that appears later only shows through
     * render's hint.
     */
    private fun connectXray() {
        if (ConfigStore.loadVless(this) == null) {
            toast(getString(R.string.hint_no_config)); powerSwitch.setChecked(false); return
        }
        setBusy(true)
        val i = Intent(this, BrutXrayVpnService::class.java).setAction(BrutXrayVpnService.ACTION_START)
        // A failure to start only shows a toast; the delayed check below still runs.
        try { ContextCompat.startForegroundService(this, i) } catch (e: Throwable) {
            toast(getString(R.string.err_generic, e.message ?: ""))
        }
        lifecycleScope.launch {
            delay(1200); setBusy(false)
            BrutXrayVpnService.lastError?.let {
                toast(getString(R.string.err_generic, it)); powerSwitch.setChecked(false)
            }
        }
    }

    private fun disconnect() {
        if (busy) return
        if (ConfigStore.mode(this) == "xray") {
            val i = Intent(this, BrutXrayVpnService::class.java).setAction(BrutXrayVpnService.ACTION_STOP)
            runCatching { startService(i) }
            // The xray branch skips busy and calls setXrayState(false) right after sending the
            // stop intent, without waiting on the service.
            VpnController.setXrayState(false); return
        }
        setBusy(true)
        lifecycleScope.launch {
            try { VpnController.disconnect() }
            catch (e: Throwable) { toast(getString(R.string.err_generic, e.message ?: "")) }
            setBusy(false)
        }
    }

    /**
     * Every change of busy re-renders, so the switch, the hint and the action label follow it.
     */
    private fun setBusy(value: Boolean) { busy = value; render() }

    // === Конфиг ===

    fun loadConfig(): Config? = ConfigStore.load(this)?.let { VpnController.parse(it) }

    /**
     * Uses the first peer's endpoint and unwraps the Optional with orElse(null). The result is
     * null when there is no config, no peer, or no endpoint.
     */
    private fun endpointOf(cfg: Config?) = cfg?.peers?.firstOrNull()?.endpoint?.orElse(null)

    /**
     * The vless check is case-insensitive on the trimmed text, and a link is stored separately
     * from the tunnel config. Any other text must parse as a tunnel config and is saved untrimmed.
     * The mode changes only after a successful save, so a failed save leaves the current mode as
     * it was.
     */
    private fun importConfig(text: String?) {
        if (text.isNullOrBlank()) { toast(getString(R.string.err_empty)); return }

        // ссылка vless://… → режим xray
        val t = text.trim()
        if (t.startsWith("vless://", ignoreCase = true)) {
            if (VlessConfig.parse(t) == null) { toast(getString(R.string.err_bad_config)); return }
            ConfigStore.saveVless(this, t)
            ConfigStore.setMode(this, "xray")
            toast(getString(R.string.config_saved)); render(); return
        }

        if (VpnController.parse(text) == null) {
            toast(getString(R.string.err_bad_config)); return
        }
        try {
            ConfigStore.save(this, text)
        } catch (e: Throwable) {
            toast(getString(R.string.err_generic, e.message ?: "")); return
        }
        ConfigStore.setMode(this, "wg")
        // вшитый дефолт отмечается как уже применённый
        ConfigStore.markEmbeddedSeen(this)
        toast(getString(R.string.config_saved)); render()
    }

    private fun readClipboard(): String? {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        // Reads only the first clip item. coerceToText turns non-text items into text, and the
        // result is null when the clipboard is empty.
        return if (clip.itemCount > 0) clip.getItemAt(0).coerceToText(this)?.toString() else null
    }

    // === Авто-дефолт: вшитый конфиг ===
    //
    // Сохраняем, когда конфига ещё нет ИЛИ сменилась вшитая версия (хэш).
    private fun seedDefaultConfig() {
        val text = ConfigStore.embeddedText(this) ?: return
        // Embedded text that does not parse is never saved, so a bad default cannot replace a
        // working config.
        if (VpnController.parse(text) == null) return
        val prefs = getSharedPreferences("brut", Context.MODE_PRIVATE)
        // The hash serves as a version mark. On first run with no stored config, the text is saved
        // and its hash recorded. A later call with the same text returns early. A changed embedded
        // text gives a different hash and is saved even though a config is already stored.
        val v = text.hashCode()
        // если конфиг уже есть и вшитая версия не менялась — не трогаем; иначе
        // сохраняем дефолт и запоминаем его хэш
        if (ConfigStore.load(this) != null && prefs.getInt("seeded", 0) == v) return
        // The hash is recorded only after a successful save, so a failed save is retried on the
        // next connect.
        if (runCatching { ConfigStore.save(this, text) }.isSuccess) {
            prefs.edit { putInt("seeded", v) }
        }
    }

    // === Диалоги ===

    private fun showSettings() {
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        val dialog = AlertDialog.Builder(this, R.style.BrutDialog).setView(view).create()
        view.findViewById<View>(R.id.btnCreate).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, SetupActivity::class.java))
        }
        view.findViewById<View>(R.id.btnImportFile).setOnClickListener {
            // Any document type is accepted; importConfig decides whether the content is usable.
            dialog.dismiss(); pickFile.launch(arrayOf("*/*"))
        }
        view.findViewById<View>(R.id.btnImportClipboard).setOnClickListener {
            dialog.dismiss(); importConfig(readClipboard())
        }
        view.findViewById<View>(R.id.btnLink).setOnClickListener {
            dialog.dismiss(); showPairing()
        }
        dialog.show()
    }

    private fun showSupport() {
        AlertDialog.Builder(this, R.style.BrutDialog)
            .setTitle(R.string.support_title)
            .setMessage(R.string.support_text)
            .setPositiveButton(R.string.support_ok, null)
            .show()
    }

    // === Рендер ===

    fun render() {
        val mode = ConfigStore.mode(this)
        // Only the active mode's config is loaded; the other value stays null, so the card and
        // hint follow the mode alone.
        val vlessCfg = if (mode == "xray") ConfigStore.loadVless(this)?.let { VlessConfig.parse(it) } else null
        val cfg = if (mode == "xray") null else loadConfig()
        val endpoint = endpointOf(cfg)
        val up = VpnController.state.value == Tunnel.State.UP

        // анимированная смена «выключен ⇄ включено»
        if (up != lastUp) {
            // The transition must begin before the visibility changes below, or the Fade has
            // nothing to animate.
            TransitionManager.beginDelayedTransition(root, Fade())
            // Stats are reset only on the switch to up, so every session's sparklines start empty.
            if (up) resetStats()
            lastUp = up
        }

        offGroup.visibility = if (up) View.GONE else View.VISIBLE
        onGroup.visibility = if (up) View.VISIBLE else View.GONE

        // плашка сервера: короткий и длинный текст по режиму
        if (mode == "xray") {
            if (vlessCfg == null) {
                serverTitle.setText(R.string.server_none); serverSub.setText(R.string.server_none_sub)
            } else {
                serverTitle.setText(vlessCfg.host)
                serverSub.text = "VLESS · Reality · порт " + vlessCfg.port
            }
        } else if (cfg == null) {
            serverTitle.setText(R.string.server_none); serverSub.setText(R.string.server_none_sub)
        } else {
            // AmneziaWG отличается Jc/S*/H*; по ключу Jc решаем, какое имя показать
            val awg = ConfigStore.load(this)?.let { Regex("(?im)^\\s*Jc\\s*=").containsMatchIn(it) } ?: false
            serverTitle.text = endpoint?.host ?: getString(R.string.app_name)
            serverSub.text = if (endpoint != null)
                getString(if (awg) R.string.server_sub_awg else R.string.server_sub, endpoint.port)
            else getString(R.string.server_sub_plain)
        }

        if (up) {
            powerSwitch.isEnabled = false // во время соединения отключение — по плитке
            powerSwitch.setLabel(getString(R.string.connected))
            powerSwitch.setChecked(true, false)
            // The timer is set here as well as in the tick loop, so it does not show a stale value
            // for up to a second after connecting.
            timer.text = formatElapsed(SystemClock.elapsedRealtime() - VpnController.connectedAt)
            // в подключённом состоянии плашка = «Отключиться»
            serverAction.setText(if (busy) R.string.wait else R.string.action_disconnect)
            serverAction.setTextColor(getColor(R.color.brut_danger))
            serverAction.isEnabled = !busy
        } else {
            serverAction.isEnabled = !busy
            powerSwitch.isEnabled = !busy
            powerSwitch.setLabel(getString(if (busy) R.string.wait else R.string.off))
            powerSwitch.setChecked(false, false)
            // Priority order: busy first, then a missing config for the active mode, otherwise the
            // swipe prompt.
            hint.setText(when {
                busy -> R.string.hint_connecting
                mode == "xray" && vlessCfg == null -> R.string.hint_no_config
                mode != "xray" && cfg == null -> R.string.hint_no_config
                else -> R.string.hint_swipe
            })
            // Whenever the tunnel is not up, a stored xray service error replaces the hint,
            // whatever the current mode is.
            BrutXrayVpnService.lastError?.let { hint.text = it }
            serverAction.setText(R.string.action_settings)
            serverAction.setTextColor(getColor(R.color.brut_cyan))
        }

        // In xray mode the IP comes from VpnController.xrayIp, otherwise from the endpoint host,
        // with a dash when neither is known.
        ipText.text = getString(R.string.ip_label, (if (mode == "xray") VpnController.xrayIp else endpoint?.host) ?: "—")
    }

    private fun resetStats() {
        dlSpark.clear(); ulSpark.clear()
        speedValue.text = fmtSpeed(0.0)
        dlValue.text = getString(R.string.speed_fmt, fmtSpeed(0.0))
        ulValue.text = getString(R.string.speed_fmt, fmtSpeed(0.0))
        hsText.setText(R.string.hs_wait); hsText.setTextColor(getColor(R.color.brut_muted))
    }

    /**
     * handshakeMs is compared with wall-clock time, and 0 or less means no handshake yet. For
     * example, a handshake made 42,300 ms ago shows 42. A handshake stamped in the future clamps
     * to 0. With no handshake, the first 10 s show waiting and later ticks show the failure
     * colour.
     */
    private fun showHandshake(handshakeMs: Long, sinceConnectMs: Long) {
        if (handshakeMs > 0) {
            val ago = ((System.currentTimeMillis() - handshakeMs) / 1000).coerceAtLeast(0)
            hsText.text = getString(R.string.hs_ok, ago)
            hsText.setTextColor(getColor(R.color.brut_cyan))
        } else if (sinceConnectMs < 10_000) { // первые секунды — даём время на рукопожатие
            hsText.setText(R.string.hs_wait); hsText.setTextColor(getColor(R.color.brut_muted))
        } else {
            hsText.setText(R.string.hs_none); hsText.setTextColor(getColor(R.color.brut_danger))
        }
    }

    /**
     * Traffic counters are turned into Mbit/s. For example, rx rising by 2,500,000 bytes over 1000
     * ms gives 2,500,000 × 8 / 1e6 / 1.0 = 20.0. The -1 values mark "no sample yet", so the first
     * tick after connecting only records a baseline. Going down resets them, so counters from
     * different sessions are never compared. Negative deltas clamp to 0, and now > lastT guards
     * against division by zero.
     */
    private suspend fun tickLoop() {
        var lastRx = -1L; var lastTx = -1L; var lastT = 0L
        while (true) {
            if (VpnController.state.value == Tunnel.State.UP) {
                val now = SystemClock.elapsedRealtime()
                timer.text = formatElapsed(now - VpnController.connectedAt)

                // When stats are unavailable, neither the speeds nor the baseline change on this
                // tick.
                VpnController.stats()?.let { s ->
                    if (lastRx >= 0 && now > lastT) {
                        val sec = (now - lastT) / 1000.0
                        val dl = ((s.rx - lastRx) * 8 / 1_000_000.0 / sec).coerceAtLeast(0.0)
                        val ul = ((s.tx - lastTx) * 8 / 1_000_000.0 / sec).coerceAtLeast(0.0)
                        showSpeed(dl, ul)
                    }
                    lastRx = s.rx; lastTx = s.tx; lastT = now
                    if (ConfigStore.mode(this@MainActivity) == "xray") {
                        // рукопожатия для xray нет — когда IP известен, показываем сервер
                        val ip = VpnController.xrayIp
                        if (ip != null) {
                            hsText.text = "Связь есть · " + (VpnController.xrayServer ?: "")
                            hsText.setTextColor(getColor(R.color.brut_cyan))
                        } else {
                            hsText.setText(R.string.hs_wait); hsText.setTextColor(getColor(R.color.brut_muted))
                        }
                    } else {
                        showHandshake(s.handshakeMs, now - VpnController.connectedAt)
                    }
                }
            } else {
                lastRx = -1L; lastTx = -1L
            }
            delay(1000)
        }
    }

    private fun showSpeed(dl: Double, ul: Double) {
        speedValue.text = fmtSpeed(dl)
        dlValue.text = getString(R.string.speed_fmt, fmtSpeed(dl))
        ulValue.text = getString(R.string.speed_fmt, fmtSpeed(ul))
        dlSpark.push(dl.toFloat()); ulSpark.push(ul.toFloat())
    }

    /**
     * Below 10 two decimals are shown, otherwise one: 3.456 gives "3.46" and 12.34 gives "12.3".
     * Locale.US keeps the dot as the decimal separator.
     */
    private fun fmtSpeed(v: Double) = String.format(Locale.US, if (v < 10) "%.2f" else "%.1f", v)

    /**
     * For example, 3,725,000 ms gives 3725 s and "01:02:05". Hours do not wrap at 24, so 90,000 s
     * shows "25:00:00", and a negative time shows zero.
     */
    private fun formatElapsed(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }

    /**
     * Uses the long duration so error messages stay readable.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
