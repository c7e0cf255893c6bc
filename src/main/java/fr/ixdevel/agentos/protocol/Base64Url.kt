package fr.ixdevel.agentos.protocol

import java.util.Base64

/**
 * Base64url without padding (RFC 4648 section 5).
 */
internal object Base64Url {
    fun encode(bytes: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Decodes unpadded input. Rejects padding, bad characters, a wrong length
     * remainder or non-zero trailing bits.
     */
    fun decode(text: String): ByteArray? {
        val bytes =
            try {
                // The JDK URL decoder accepts optional '=' padding and throws
                // IllegalArgumentException on characters outside the URL-safe alphabet.
                Base64.getUrlDecoder().decode(text)
            } catch (e: IllegalArgumentException) {
                return null
            }
        // Re-encoding rejects padding and non-zero trailing bits.
        if (encode(bytes) != text) return null
        return bytes
    }
}
