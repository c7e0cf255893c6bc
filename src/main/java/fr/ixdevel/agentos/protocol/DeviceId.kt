package fr.ixdevel.agentos.protocol

import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException

/**
 * The canonical identifier of a device.
 *
 * The SHA-256 of the certificate's `SubjectPublicKeyInfo` (DER), written in unpadded base32:
 * 52 characters from `A-Z2-7`, always uppercase.
 */
class DeviceId private constructor(
    val value: String,
) : Comparable<DeviceId> {
    /** The 32 bytes of the fingerprint. */
    fun digest(): ByteArray = Base32.decode(value) ?: error("validated at construction")

    /** For logs: 7 characters. */
    fun short(): String = value.substring(0, SHORT_LENGTH)

    /** To read it aloud or compare it: 13 blocks of 4, joined by `-`. */
    fun grouped(): String = value.chunked(4).joinToString("-")

    /**
     * The order is that of the text, not of the digest bytes. '2'..'7' sort before the letters
     * even though they encode higher values.
     */
    override fun compareTo(other: DeviceId): Int = value.compareTo(other.value)

    /**
     * parse canonicalizes its input, so grouped or lowercase forms of one id are equal here.
     */
    override fun equals(other: Any?): Boolean = other is DeviceId && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        /** Canonical character length (unpadded). */
        const val LENGTH = 52
        private const val DIGEST_LENGTH = 32
        /**
         * 7 characters carry 35 of the 256 bits.
         */
        private const val SHORT_LENGTH = 7

        /**
         * Builds an identifier from the bytes of a SHA-256 digest.
         *
         * Use [ofSubjectPublicKeyInfo], [ofCertificateDer] or [ofCertificate] for the usual
         * cases.
         *
         * @throws IllegalArgumentException if [digest] is not 32 bytes long
         */
        fun fromDigest(digest: ByteArray): DeviceId {
            // 32 bytes are 256 bits, which need 52 base32 characters (256 / 5 = 51.2, rounded up),
            // matching LENGTH.
            require(digest.size == DIGEST_LENGTH) { "a SHA-256 digest has $DIGEST_LENGTH bytes" }
            return DeviceId(Base32.encode(digest))
        }

        /**
         * Reads an identifier: dashes and whitespace are ignored, and lowercase letters are read
         * as uppercase.
         *
         * @throws InvalidDeviceIdException otherwise
         */
        fun parse(input: String): DeviceId =
            parseOrNull(input) ?: throw InvalidDeviceIdException("not a device id ($LENGTH base32 characters)")

        /** [parse], or `null` where it would fail. */
        fun parseOrNull(input: String): DeviceId? {
            // Dashes and whitespace are skipped, so that a grouped or dictated identifier reads
            // back as the canonical one.
            val canonical = StringBuilder(LENGTH)
            for (c in input) {
                if (c == '-' || isWhiteSpace(c)) continue
                // Input is rejected as soon as it has a 53rd significant character, so long
                // strings are never scanned to the end.
                if (canonical.length == LENGTH) return null
                // Only a-z is uppercased. Any other character is passed through and left for
                // Base32.decode to refuse.
                canonical.append(if (c in 'a'..'z') c.uppercaseChar() else c)
            }
            if (canonical.length != LENGTH) return null
            val text = canonical.toString()
            val decoded = Base32.decode(text) ?: return null
            // 52 characters hold 260 bits, so the decoded length is checked again before the text
            // is accepted.
            return if (decoded.size != DIGEST_LENGTH) null else DeviceId(text)
        }

        /** The SHA-256 of a `SubjectPublicKeyInfo` (DER). */
        fun ofSubjectPublicKeyInfo(spkiDer: ByteArray): DeviceId =
            fromDigest(MessageDigest.getInstance("SHA-256").digest(spkiDer))

        /**
         * @throws InvalidCertificateException when the DER is not an X.509 certificate — see [Der]
         */
        fun ofCertificateDer(certificateDer: ByteArray): DeviceId = ofSubjectPublicKeyInfo(Der.subjectPublicKeyInfo(certificateDer))

        /** From a certificate object, through its DER encoding. */
        @Throws(CertificateEncodingException::class)
        fun ofCertificate(certificate: Certificate): DeviceId = ofCertificateDer(certificate.encoded)

        /** The whitespace characters skipped by [parseOrNull]. */
        private fun isWhiteSpace(c: Char): Boolean =
            c in '\t'..'\r' || c == ' ' || c == '\u0085' || c == '\u00a0' || c == '\u1680' ||
                c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' ||
                c == '\u205f' || c == '\u3000'
    }
}
