/*
 * Converts bytes to and from unpadded Base32 text by passing bits through an int buffer, five bits
 * per character out and eight bits per byte in. Decoding returns null for characters outside the
 * alphabet, impossible lengths or non-zero leftover bits.
 */
package fr.ixdevel.agentos.protocol

/**
 * RFC 4648 section 6 Base32 (`[A-Z2-7]`, no padding).
 */
internal object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(bytes: ByteArray): String {
        // (size * 8 + 4) / 5 is the character count rounded up; for example, 2 bytes are 16 bits,
        // which gives 4 characters.
        val out = StringBuilder((bytes.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer ushr (bits - 5)) and 0x1F])
                bits -= 5
            }
            // Only the unread low bits (fewer than 5) are kept, so the buffer stays small across
            // bytes.
            buffer = buffer and ((1 shl bits) - 1)
        }
        if (bits > 0) {
            // Zeros pad the last partial group on the right; a single byte leaves 3 bits, which
            // are shifted left by 2.
            out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        }
        return out.toString()
    }

    /**
     * Decoding is bit-strict: leftover bits must be zero.
     */
    fun decode(text: String): ByteArray? {
        if (text.length % 8 == 1 || text.length % 8 == 3 || text.length % 8 == 6) {
            // These lengths cannot come out of an encoder.
            return null
        }
        // The partial trailing byte is dropped; for example, 4 characters are 20 bits, which gives
        // 2 bytes and 4 leftover bits.
        val out = ByteArray(text.length * 5 / 8)
        var buffer = 0
        var bits = 0
        var index = 0
        for (c in text) {
            val value = when (c) {
                in 'A'..'Z' -> c - 'A'
                in '2'..'7' -> c - '2' + 26
                else -> return null
            }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out[index++] = (buffer ushr (bits - 8)).toByte()
                bits -= 8
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        if (buffer != 0) return null
        return out
    }
}
