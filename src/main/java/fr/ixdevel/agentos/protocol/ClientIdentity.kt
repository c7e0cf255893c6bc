package fr.ixdevel.agentos.protocol

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

/**
 * The client's identity: a private key and the certificate of its ECDSA P-256 key.
 *
 * The key types are checked at construction; [proveKeyMatchesCertificate] checks that the key is
 * the one the certificate holds.
 */
class ClientIdentity @Throws(CertificateEncodingException::class) constructor(
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
) {
    /** The stable identifier derived from the certificate's key. */
    val deviceId: DeviceId

    init {
        // Only ECDSA P-256 keys (named curve, uncompressed point) are accepted.
        val spki = Der.subjectPublicKeyInfo(certificate.encoded)
        // The key is accepted only if it is exactly 91 bytes and starts with the 27-byte prefix;
        // the remaining 64 bytes are the X and Y coordinates of the point. Any other curve,
        // encoding or key length is refused.
        require(spki.size == P256_SPKI_LENGTH && P256_SPKI_PREFIX.indices.all { spki[it] == P256_SPKI_PREFIX[it] }) {
            "the certificate key must be an ECDSA P-256 key (named curve, uncompressed point)"
        }
        // Anything but an "EC" key cannot sign for that curve.
        require(privateKey.algorithm == "EC") {
            "the private key must be an EC key, not ${privateKey.algorithm}"
        }
        // The id is hashed from the same SPKI bytes that were just checked, so two certificates
        // holding the same key get the same id.
        deviceId = DeviceId.ofSubjectPublicKeyInfo(spki)
    }

    /**
     * Checks that [privateKey] is the key [certificate] holds, by signing and verifying a fresh
     * random challenge.
     *
     * @throws IllegalStateException if the key and the certificate do not match
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun proveKeyMatchesCertificate() {
        // Each call draws a new random challenge, so one signature cannot be replayed to pass a
        // later check.
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val signature =
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initSign(privateKey)
                update(challenge)
                sign()
            }
        val verified =
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                // A key mismatch makes verify return false rather than throw, and check turns that
                // false into an IllegalStateException.
                initVerify(certificate.publicKey)
                update(challenge)
                this.verify(signature)
            }
        check(verified) { "the private key is not the key of the certificate" }
    }

    /**
     * Only the short id is printed, never the key or the certificate.
     */
    override fun toString(): String = "ClientIdentity(${deviceId.short()})"

    private companion object {
        /**
         * `SubjectPublicKeyInfo` of an ECDSA P-256 key: the `AlgorithmIdentifier`
         * (`id-ecPublicKey`, then `prime256v1`) and the 65 bytes of the uncompressed point.
         */
        const val P256_SPKI_LENGTH = 91
        /**
         * The last byte, 0x04, marks an uncompressed point, so compressed keys never match this
         * prefix. 0x59 is 89, the 91 bytes minus the two-byte outer header.
         */
        val P256_SPKI_PREFIX =
            byteArrayOf(
                0x30,
                0x59,
                0x30,
                0x13,
                0x06,
                0x07,
                0x2a,
                0x86.toByte(),
                0x48,
                0xce.toByte(),
                0x3d,
                0x02,
                0x01, // id-ecPublicKey
                0x06,
                0x08,
                0x2a,
                0x86.toByte(),
                0x48,
                0xce.toByte(),
                0x3d,
                0x03,
                0x01,
                0x07, // prime256v1
                0x03,
                0x42,
                0x00,
                0x04, // the point, uncompressed
            )

        /** The algorithm of the challenge signatures. */
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
