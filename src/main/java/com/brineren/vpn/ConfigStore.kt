/*
 * Stores two config texts as private files in the app's files directory, one per route mode, and
 * keeps the chosen mode in the "brut" preferences, defaulting to "wg". The load methods return
 * null when a file is missing, blank or unreadable. Callers can then fall back to the raw
 * resource, which is read as UTF-8. markEmbeddedSeen records that resource's hash under "seeded"
 * in the same preferences that hold the mode.
 */
package com.brineren.vpn

import android.content.Context
import androidx.core.content.edit
import java.io.File

/**
 * Хранилище конфигов:
 *  • "wg"  : filesDir/brut.conf
 *  • "vless": filesDir/brut.vless
 *  • R.raw.brut_default — встроенный дефолт.
 */
object ConfigStore {

    private const val FILE_VLESS = "brut.vless"

    fun saveVless(context: Context, text: String) {
        // MODE_PRIVATE without append truncates, so each save replaces the whole file, and
        // toByteArray writes UTF-8.
        context.openFileOutput(FILE_VLESS, Context.MODE_PRIVATE).use { it.write(text.toByteArray()) }
    }
    fun loadVless(context: Context): String? {
        val f = File(context.filesDir, FILE_VLESS)
        if (!f.exists()) return null
        // A read error and a blank file both become null, so callers cannot tell them apart from a
        // missing file.
        return runCatching { f.readText().takeIf { it.isNotBlank() } }.getOrNull()
    }
    fun clearVless(context: Context) {
        // The delete result and any exception are ignored, so clearing an absent file is a no-op.
        runCatching { File(context.filesDir, FILE_VLESS).delete() }
    }

    /** Режим маршрута. По умолчанию — "wg". */
    fun setMode(context: Context, mode: String) {
        context.getSharedPreferences("brut", Context.MODE_PRIVATE).edit { putString("mode", mode) }
    }
    /**
     * Returns "wg" when nothing is stored; any other saved string comes back unvalidated.
     */
    fun mode(context: Context): String =
        context.getSharedPreferences("brut", Context.MODE_PRIVATE).getString("mode", "wg") ?: "wg"
    private const val FILE = "brut.conf"

    fun save(context: Context, text: String) {
        context.openFileOutput(FILE, Context.MODE_PRIVATE).use { it.write(text.toByteArray()) }
    }

    fun load(context: Context): String? {
        val f = File(context.filesDir, FILE)
        if (!f.exists()) return null
        // Works like loadVless: blank content or a read failure yields null.
        return runCatching { f.readText().takeIf { it.isNotBlank() } }.getOrNull()
    }

    /** Встроенный дефолт из R.raw.brut_default; null при ошибке чтения. */
    fun embeddedText(context: Context): String? = runCatching {
        context.resources.openRawResource(R.raw.brut_default).use { it.readBytes().toString(Charsets.UTF_8) }
    }.getOrNull()

    /** Запоминает хэш встроенного дефолта как уже посеянный. */
    fun markEmbeddedSeen(context: Context) {
        val seed = embeddedText(context) ?: return
        val sp = context.getSharedPreferences("brut", Context.MODE_PRIVATE)
        // Stores String.hashCode of the full text, so any change to the resource gives a different
        // value; nothing is written if reading the resource failed.
        sp.edit { putInt("seeded", seed.hashCode()) }
    }
}
