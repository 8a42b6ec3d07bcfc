/*
 * Provides a persistent device identity: an EC P-256 signing key generated inside Android Keystore
 * under a fixed alias, exposed only as its Base64-encoded public key. The first-creation time
 * lives separately in the "brut_device" preferences. getOrCreate reads the existing certificate.
 * If that fails, it deletes the alias and generates a fresh pair. The timestamp is written only
 * once, so it survives key regeneration. deviceName is independent and derives a label from the
 * device model.
 */
package com.brineren.vpn

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Долгоживущая идентичность устройства: ключ ECDSA P-256 ("secp256r1") в Android Keystore,
 * приватный ключ не покидает Keystore.
 */
object DeviceIdentity {

    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "brut_device_key"
    private const val CURVE = "secp256r1"

    // SharedPreferences только для метаданных — никакого ключа.
    private const val PREFS = "brut_device"
    private const val KEY_CREATED = "created_at"

    /**
     * Each access creates and loads a new KeyStore instance; load(null) is required before
     * AndroidKeyStore can be queried.
     */
    private val keyStore: KeyStore
        get() = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** Публичный ключ устройства (Base64) и время его первой регистрации. */
    data class Identity(val publicKeyBase64: String, val createdAt: Long)

    /**
     * Возвращает долгоживущую identity устройства, создавая ключ при первом обращении.
     * Приватный ключ остаётся в AndroidKeyStore.
     */
    fun getOrCreate(context: Context): Identity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A value of 0 means no creation time has been recorded yet.
         */
        var createdAt = prefs.getLong(KEY_CREATED, 0L)

        /**
         * Deleting first clears any half-written entry under the alias so generation does not
         * collide with it.
         */
        val pub = loadPublicKey() ?: run {
            // Ключа нет или он не читается: удаляем остатки записи и создаём заново.
            dropKey()
            generateKey()
        }

        /**
         * Only the first call writes, so a regenerated key keeps the original timestamp.
         */
        if (createdAt == 0L) {
            createdAt = System.currentTimeMillis()
            prefs.edit().putLong(KEY_CREATED, createdAt).apply()
        }

        /**
         * For EC keys getEncoded gives the X.509 SubjectPublicKeyInfo bytes.
         */
        val encoded = pub.encoded
            ?: error("Keystore не вернул публичный ключ устройства")
        /**
         * NO_WRAP keeps the result on one line with no newline characters.
         */
        val pubB64 = Base64.encodeToString(encoded, Base64.NO_WRAP)
        return Identity(publicKeyBase64 = pubB64, createdAt = createdAt)
    }

    /** Читаемое имя устройства: модель, не длиннее MAX_NAME символов, иначе "Android". */
    fun deviceName(): String {
        val model = Build.MODEL?.trim().orEmpty()
        // A 50-character model is cut to its first 40 characters, and a null or blank model gives
        // "Android".
        return model.take(MAX_NAME).ifEmpty { "Android" }
    }

    // ────────────── Keystore-helpers ──────────────

    private fun loadPublicKey(): PublicKey? = runCatching {
        // Any keystore failure or missing certificate yields null, which makes getOrCreate
        // regenerate the key.
        keyStore.getCertificate(ALIAS)?.publicKey
    }.getOrNull()

    private fun generateKey(): PublicKey {
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        // The key is limited to sign and verify with SHA-256 or SHA-512 digests and needs no user
        // authentication to use.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setUserAuthenticationRequired(false) // без биометрии
            .build()
        gen.initialize(spec)
        // The private half stays in the keystore; only the public key is returned.
        return gen.generateKeyPair().public
    }

    private fun dropKey() {
        // Failures are swallowed so generateKey still runs.
        runCatching { keyStore.deleteEntry(ALIAS) }
    }

    private const val MAX_NAME = 40
}
