/*
 * Keeps the pairing token and its expiry time in the "brut_pairing" preferences, and needsRefresh
 * combines the two to decide when a refresh is due. A blank stored token reads as absent. clear
 * wipes the token and the expiry together.
 */
package com.brineren.vpn

import android.content.Context

/**
 * Хранилище device_token и срока его действия.
 */
object PairingStore {

    private const val PREFS = "brut_pairing"
    private const val KEY_TOKEN = "token"
    private const val KEY_EXPIRES = "expires"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Returns 0 when no expiry has been stored, which needsRefresh treats as unknown.
     */
    fun expires(context: Context): Long = prefs(context).getLong(KEY_EXPIRES, 0L)

    fun saveExpires(context: Context, ts: Long) {
        prefs(context).edit().putLong(KEY_EXPIRES, ts).apply()
    }

    /**
     * true, если token есть, но срок не задан или до истечения меньше 5 минут.
     * Время — в секундах, по системным часам устройства.
     */
    fun needsRefresh(context: Context, now: Long = System.currentTimeMillis() / 1000): Boolean {
        token(context) ?: return false
        val expires = expires(context)
        // With expires = 10000, now = 9700 gives true because 9700 >= 9700, while now = 9699 gives
        // false; an expiry of 0 or below always gives true.
        return expires <= 0L || now >= expires - 300
    }
}
