package fr.ixdevel.agentos.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for **the Android Keystore**, which Robolectric does not have: a [Provider] named
 * `AndroidKeyStore` offering the `KeyStore` of that name and its `KeyPairGenerator` "EC", so that
 * `KeystoreIdentity` runs unchanged.
 *
 * The generator honours the [KeyGenParameterSpec] it is given (alias, curve, certificate subject,
 * serial and dates): it makes the pair with the plain JCA "EC" generator and keeps the private key
 * under the alias with a self-signed certificate. Entries live in memory, in this provider
 * instance: a fresh instance is a fresh phone.
 *
 * [install] before the app loads its identity; [uninstall] after a test class whose next one must
 * start from a phone without a key.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in for the Android Keystore") {
    private class Entry(val key: PrivateKey, val certificate: X509Certificate, val created: Date)

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        putService(
            object : Provider.Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            },
        )
        putService(
            object : Provider.Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            },
        )
    }

    /** The key store: the keys of this provider, needing no password. */
    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "the Android Keystore is loaded with no stream" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the Android Keystore cannot be written out")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            stored[alias]?.let { arrayOf<Certificate>(it.certificate) }

        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.certificate

        override fun engineGetCreationDate(alias: String): Date? = stored[alias]?.created?.clone() as Date?

        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            stored[alias]?.let { KeyStore.PrivateKeyEntry(it.key, arrayOf(it.certificate)) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val certificate = chain?.firstOrNull() as? X509Certificate
            require(key is PrivateKey && certificate != null) { "only a private key with its certificate is kept" }
            stored[alias] = Entry(key, certificate, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not imported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("only key entries are kept")

        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = stored.containsKey(alias)

        override fun engineSize(): Int = stored.size

        override fun engineIsKeyEntry(alias: String): Boolean = stored.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            stored.entries.firstOrNull { it.value.certificate == cert }?.key
    }

    /** The "EC" generator: keeps each pair it makes under the alias its spec names. */
    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("the Android Keystore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("the Android Keystore needs a KeyGenParameterSpec")
            }
            spec = params
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "the generator was not initialized" }
            // P-256 when the spec names no curve, as on a phone
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            // the first other provider's generator: under Robolectric Conscrypt's, elsewhere SunEC's
            val plain = Security.getProviders("KeyPairGenerator.EC").first { it !is AndroidKeyStoreStandIn }
            val keys = KeyPairGenerator.getInstance("EC", plain).run {
                if (random != null) initialize(curve, random) else initialize(curve)
                generateKeyPair()
            }
            val certificate = selfSignedCertificate(
                keys,
                spec.certificateSubject,
                spec.certificateSerialNumber,
                spec.certificateNotBefore,
                spec.certificateNotAfter,
            )
            stored[spec.keystoreAlias] = Entry(keys.private, certificate, Date())
            return KeyPair(certificate.publicKey, keys.private)
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers a stand-in for this class loader, and returns the one in use.
         *
         * [Security] is one per JVM while each Robolectric sandbox has its own class loader, and so
         * its own [KeyGenParameterSpec]: a stand-in left by another sandbox is replaced; one of
         * this sandbox is kept, keys and all.
         */
        fun install(): AndroidKeyStoreStandIn = synchronized(Security::class.java) {
            when (val present = Security.getProvider(NAME)) {
                is AndroidKeyStoreStandIn -> present
                else -> {
                    if (present != null) Security.removeProvider(NAME)
                    AndroidKeyStoreStandIn().also { Security.addProvider(it) }
                }
            }
        }

        /** Removes the stand-in, keys and all. */
        fun uninstall() {
            Security.removeProvider(NAME)
        }
    }
}
