/*
 * Stand-in for Android Keystore, the JCA provider "AndroidKeyStore" that Robolectric lacks. Its
 * "EC" KeyPairGenerator takes a KeyGenParameterSpec, makes a real pair through the first other
 * provider that can and keeps it under the spec's alias; its KeyStore answers for those pairs,
 * with a certificate that carries the public key.
 */
package brut.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Pairs live only in this static map for the JVM's life, whereas Android Keystore keeps
         * entries across restarts.
         */
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        /** Installs this provider, replacing one that another Robolectric sandbox installed. */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreProvider::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.public?.let(::Cert)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * The private key comes from a software provider, so its encoding is readable, unlike
         * Android Keystore keys, which are not exportable.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        /**
         * Null here; Android Keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not exported")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the spec's alias and algorithm parameters are used; purposes, digests and user
            // authentication go unenforced, unlike on a device.
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val maker = Security.getProviders().first { it.name != NAME && it.getService("KeyPairGenerator", "EC") != null }
            val gen = KeyPairGenerator.getInstance("EC", maker)
            gen.initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return gen.generateKeyPair().also { pairs[s.keystoreAlias] = it }
        }
    }

    /**
     * The certificate only wraps the public key: getEncoded gives the key's encoding and verify
     * throws, while Android Keystore issues a self-signed X.509 certificate.
     */
    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "AndroidKeyStore stand-in certificate"
        override fun getPublicKey(): PublicKey = key
    }
}
