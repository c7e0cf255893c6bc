package fr.ixdevel.agentos.protocol

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The invite proof: the joiner shows it holds the pairing secret without sending it.
 *
 * ```
 *   invite = HMAC-SHA-256(
 *              key  = the pairing secret,
 *              msg  = "agentos/pair/v1/invite" ++ len ++ sessionId ++ len ++ joinerID ++ len ++ hostID )
 * ```
 *
 * Both IDs are bound in, so the proof only holds for this pair of devices in this session.
 */
object InviteProof {
    /** Prepended to the MAC input. */
    internal const val LABEL = "agentos/pair/v1/invite"

    /**
     * HMAC-SHA-256 always yields 32 bytes, so this is the length of every proof.
     */
    const val MAC_LENGTH = 32

    fun mac(secret: PairingSecret, sessionId: String, joiner: DeviceId, host: DeviceId): ByteArray {
        val key = secret.copyBytes()
        try {
            // A fresh Mac on each call, because a Mac instance holds state and is not meant to be
            // shared between threads.
            val hmac = Mac.getInstance(ALGORITHM)
            hmac.init(SecretKeySpec(key, ALGORITHM))
            return hmac.doFinal(message(sessionId, joiner, host))
        } finally {
            // The copy of the key is wiped once the MAC is computed.
            java.util.Arrays.fill(key, 0.toByte())
        }
    }

    // The lengths are written in, not left to the concatenation: otherwise
    // ("a", "bc") and ("ab", "c") would be the same message, and the MAC would
    // prove less than it means to.
    internal fun message(sessionId: String, joiner: DeviceId, host: DeviceId): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(LABEL.toByteArray(Charsets.US_ASCII))
        // The field order must match on both sides. Swapping joiner and host gives another
        // message, so a proof made for one direction fails in the other.
        for (field in arrayOf(sessionId.toByteArray(Charsets.UTF_8), joiner.ascii(), host.ascii())) {
            // Big-endian 32-bit length
            val length = field.size
            // write(Int) keeps only the low 8 bits, so each shift emits one byte. For example, a
            // length of 22 is written as 00 00 00 16.
            out.write(length ushr 24)
            out.write(length ushr 16)
            out.write(length ushr 8)
            out.write(length)
            out.write(field)
        }
        return out.toByteArray()
    }

    private fun DeviceId.ascii(): ByteArray = value.toByteArray(Charsets.US_ASCII)

    private const val ALGORITHM = "HmacSHA256"
}
