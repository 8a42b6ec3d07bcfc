/*
 * Keeps at most one CoreController referenced at a time. start first stops any earlier one,
 * prepares the core environment in the app's files directory, and hands the generated JSON to
 * startLoop on a thread named xray-core. running becomes true before that thread starts and is
 * cleared only by stop, not when startLoop returns or fails.
 */
package com.brineren.vpn

import android.content.Context
import android.util.Log
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Обёртка над Xray-core (`libv2ray`): запуск и остановка ядра.
 * Блокирующий [CoreController.startLoop] крутится в отдельном потоке,
 * стоп вызывает [CoreController.stopLoop].
 */
object XrayController {
    private const val TAG = "XrayController"

    /** Порт локального SOCKS-inbound xray. */
    const val SOCKS_PORT = 10808

    @Volatile private var controller: CoreController? = null
    @Volatile private var running = false

    val isRunning: Boolean get() = running

    /** Готовит окружение и запускает xray с [cfg] на [SOCKS_PORT]. Блокирующий запуск — в фоне. */
    fun start(context: Context, cfg: VlessConfig): Result<Unit> = runCatching {
        // Stopping first keeps a second start from leaving the earlier loop running without a
        // reference.
        stop()
        Libv2ray.touch()
        Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
        // Every callback returns 0 and ignores the status it is given.
        val handler = object : CoreCallbackHandler {
            override fun startup(): Long = 0
            override fun shutdown(): Long = 0
            override fun onEmitStatus(code: Long, msg: String?): Long = 0
        }
        val cc = Libv2ray.newCoreController(handler)
        controller = cc
        running = true
        // start reports success once the thread is launched. Errors inside startLoop are only
        // logged and never reach the returned Result.
        Thread({
            runCatching { cc.startLoop(cfg.toXrayJson(SOCKS_PORT), -1) }
                .onFailure { Log.e(TAG, "startLoop", it) }
            Log.i(TAG, "Xray startLoop завершился: ${cfg.host}:${cfg.port}")
        }, "xray-core").start()
    }.onFailure { Log.e(TAG, "Не удалось запустить Xray", it) }

    fun stop() {
        val cc = controller
        // The field is cleared before stopLoop, so a repeated stop finds null and does nothing.
        controller = null
        running = false
        if (cc != null) {
            runCatching { cc.stopLoop() }.onFailure { Log.w(TAG, "stopLoop", it) }
        }
    }
}
