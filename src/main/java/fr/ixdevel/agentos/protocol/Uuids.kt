package fr.ixdevel.agentos.protocol

import java.security.SecureRandom
import java.util.UUID

/** UUID tools. */
public object Uuids {
    /**
     * Reads a UUID in hexadecimal, with or without hyphens, in braces or after a `urn:uuid:`
     * prefix, or null when the text is not one.
     */
    public fun parse(text: String): UUID? {
        // Each accepted form is reduced to 32 hex digits. Only lengths 32, 36, 38 and 45 are
        // tried.
        val digits = when {
            text.length == 32 -> text
            text.length == 36 -> hyphenated(text)
            text.length == 38 && text.startsWith("{") && text.endsWith("}") ->
                hyphenated(text.substring(1, 37))
            // The 9 prefix characters plus 36 hyphenated characters make 45.
            text.length == 45 && text.startsWith("urn:uuid:") ->
                hyphenated(text.substring(9))
            else -> null
        } ?: return null
        var most = 0L
        var least = 0L
        for (i in 0 until 32) {
            val nibble =
                when (val c = digits[i]) {
                    in '0'..'9' -> c - '0'
                    in 'a'..'f' -> c - 'a' + 10
                    in 'A'..'F' -> c - 'A' + 10
                    else -> return null
                }
            // The first 16 digits fill the high 64 bits and the last 16 fill the low 64.
            if (i < 16) most = (most shl 4) or nibble.toLong()
            else least = (least shl 4) or nibble.toLong()
        }
        return UUID(most, least)
    }

    private fun hyphenated(text: String): String? {
        // The hyphens must sit at 8, 13, 18 and 23, which is the 8-4-4-4-12 grouping.
        if (text[8] != '-' || text[13] != '-' || text[18] != '-' || text[23] != '-') return null
        return text.substring(0, 8) + text.substring(9, 13) + text.substring(14, 18) +
            text.substring(19, 23) + text.substring(24)
    }

    /**
     * UUID version 7: 48 bits of milliseconds, the version and variant marks, 74 random bits.
     */
    public fun newV7(nowEpochMillis: Long, random: SecureRandom): UUID {
        val rnd = ByteArray(10) // 2 bytes to finish the clock word + 8 for the low word
        random.nextBytes(rnd)
        // These are 12 random bits: the low nibble of byte 0 and all of byte 1.
        val randA = ((rnd[0].toLong() and 0x0F) shl 8) or (rnd[1].toLong() and 0xFF)
        // The milliseconds are cut to 48 bits and go in bits 16 to 63. Version 7 goes in bits 12
        // to 15, with the random bits below.
        val most = ((nowEpochMillis and 0xFFFFFFFFFFFFL) shl 16) or 0x7000L or randA
        var randB = 0L
        for (i in 2 until 10) randB = (randB shl 8) or (rnd[i].toLong() and 0xFF)
        // The top two bits are forced to 10 for the variant, which leaves 62 random bits (62 + 12
        // = 74).
        val least = (0x3FFFFFFFFFFFFFFFL and randB) or 0x8000000000000000uL.toLong()
        return UUID(most, least)
    }
}
