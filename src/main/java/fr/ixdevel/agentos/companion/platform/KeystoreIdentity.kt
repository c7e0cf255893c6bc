package fr.ixdevel.agentos.companion.platform

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import fr.ixdevel.agentos.companion.core.IdentityUnavailableException
import fr.ixdevel.agentos.protocol.ClientIdentity
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * The device identity kept in the Android Keystore: an EC signing key with a self-signed certificate.
 */
object KeystoreIdentity {
    const val ALIAS = "agentos-device-identity"

    private const val CURVE = "secp256r1"

    /** One day: the certificate is back-dated by this much so it is already valid on creation. */
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /** Validity of the certificate, in days. */
    private const val VALIDITY_DAYS = 36_525L

    private const val SUBJECT = "CN=AgentOS device"

    private const val PROVIDER = "AndroidKeyStore"

    /**
     * The device identity, created on first use. `synchronized` so that concurrent first calls do not
     * create the key twice.
     *
     * @throws IdentityUnavailableException when the key store holds no usable key or certificate.
     */
    @Synchronized
    fun loadOrCreate(): ClientIdentity {
        // AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // A key is only generated when the alias is absent. An existing entry is never replaced,
        // even an unusable one, which then throws below.
        if (!store.containsAlias(ALIAS)) {
            generate()
        }

        // The keystore key takes no password. An entry of another type gives an exception rather
        // than a cast failure.
        val privateKey = (store.getKey(ALIAS, null) as? PrivateKey)
            ?: throw IdentityUnavailableException("the key store holds no private key for this device")
        val certificate = (store.getCertificate(ALIAS) as? X509Certificate)
            ?: throw IdentityUnavailableException("the key store holds no certificate for this device")

        return ClientIdentity(privateKey, certificate).also { it.proveKeyMatchesCertificate() }
    }

    private fun generate() {
        // Back-dated by one day, so the certificate is already valid on creation.
        val notBefore = System.currentTimeMillis() - DAY_MILLIS
        // notAfter is notBefore + 36,525 days + 1 day, so the certificate stays valid 36,525 days
        // counted from creation. BigInteger(63) gives 0 to 2^63-1, so the serial lies in 1..2^63.
        val parameters = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
            .setUserAuthenticationRequired(false)
            .setCertificateSubject(X500Principal(SUBJECT))
            // A random positive, non-zero serial.
            .setCertificateSerialNumber(BigInteger(63, SecureRandom()).add(BigInteger.ONE))
            .setCertificateNotBefore(Date(notBefore))
            .setCertificateNotAfter(Date(notBefore + VALIDITY_DAYS * DAY_MILLIS + DAY_MILLIS))
            .build()

        // The provider stores the pair under ALIAS. The returned pair is unused because
        // loadOrCreate reads it back from the store.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        generator.initialize(parameters)
        generator.generateKeyPair()
    }
}
