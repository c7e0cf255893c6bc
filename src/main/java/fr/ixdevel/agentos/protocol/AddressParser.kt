package fr.ixdevel.agentos.protocol

/** Parser cursor over a host literal. Every `read*` rewinds on failure. */
internal class AddressParser(private val text: String) {
    private var position = 0

    fun atEnd(): Boolean = position == text.length

    fun readChar(expected: Char): Boolean {
        if (position < text.length && text[position] == expected) {
            position++
            return true
        }
        return false
    }

    /**
     * Reads digits in [radix] as an unsigned number of at most [maxDigits] digits,
     * bounded by [maxValue]. Rewinds when the digits are absent, over-long, out of
     * range, or have a leading zero that [allowLeadingZeros] forbids.
     */
    private fun readNumber(radix: Int, maxDigits: Int?, allowLeadingZeros: Boolean, maxValue: Long): Long? {
        val start = position
        val leadingZero = position < text.length && text[position] == '0'
        var value = 0L
        var count = 0

        while (position < text.length) {
            val digit = digitOf(text[position], radix)
            if (digit < 0) break
            value = value * radix + digit
            count++
            position++
            if ((maxDigits != null && count > maxDigits) || value > maxValue) {
                position = start
                return null
            }
        }

        // A lone "0" always passes. "01" fails only when leading zeros are forbidden.
        if (count == 0 || (!allowLeadingZeros && leadingZero && count > 1)) {
            position = start
            return null
        }
        return value
    }

    fun readIpv4(): ByteArray? {
        val start = position
        val bytes = ByteArray(4)

        for (index in 0..3) {
            if (index > 0 && !readChar('.')) {
                position = start
                return null
            }
            val octet = readNumber(radix = 10, maxDigits = 3, allowLeadingZeros = false, maxValue = 255)
            if (octet == null) {
                position = start
                return null
            }
            bytes[index] = octet.toByte()
        }
        return bytes
    }

    /**
     * Fills [groups] with hextets and returns how many were filled and whether
     * an IPv4 tail was consumed as the last two. A gap is reported by returning
     * fewer than [limit].
     */
    private fun readGroups(groups: IntArray, limit: Int): Pair<Int, Boolean> {
        for (index in 0 until limit) {
            // An IPv4 tail needs two groups.
            if (index < limit - 1) {
                val sepStart = position
                // The first group has no ':' before it. An IPv4 tail is tried only while two slots
                // remain.
                val v4 = if (index == 0 || readChar(':')) readIpv4() else null
                if (v4 != null) {
                    // Infix calls are left-associative, so this masks and then shifts. For
                    // example, 192.168 gives 0xc0a8.
                    groups[index] = (v4[0].toInt() and 0xff shl 8) or (v4[1].toInt() and 0xff)
                    groups[index + 1] = (v4[2].toInt() and 0xff shl 8) or (v4[3].toInt() and 0xff)
                    return index + 2 to true
                }
                // Undo the ':' consumed by the failed IPv4 attempt so the hextet path reads it
                // again.
                position = sepStart
            }

            val sepStart = position
            if (index != 0 && !readChar(':')) return index to false
            val hextet = readNumber(radix = 16, maxDigits = 4, allowLeadingZeros = true, maxValue = 0xffff)
            if (hextet == null) {
                // Rewinding before the ':' leaves a "::" whole for readIpv6 to match.
                position = sepStart
                return index to false
            }
            groups[index] = hextet.toInt()
        }
        return limit to false
    }

    fun readIpv6(): ByteArray? {
        val start = position
        val groups = IntArray(8)
        val (filled, tailIpv4) = readGroups(groups, 8)

        if (filled < 8) {
            // "::" elides a non-empty run of groups.
            if (tailIpv4 || !readChar(':') || !readChar(':')) {
                position = start
                return null
            }
            val rest = IntArray(7)
            // Capping the second run at 7 - filled keeps at least one group elided. With filled =
            // 2, at most 5 more groups are read.
            val restCount = readGroups(rest, 8 - (filled + 1)).first
            for (index in 0 until restCount) {
                // The trailing groups are right-aligned, and the elided slots keep the array's
                // zeros.
                groups[8 - restCount + index] = rest[index]
            }
        }

        val bytes = ByteArray(16)
        for (index in groups.indices) {
            // Each group is written big-endian, high byte first.
            bytes[index * 2] = (groups[index] ushr 8).toByte()
            bytes[index * 2 + 1] = groups[index].toByte()
        }
        return bytes
    }

    /** A `:port` suffix within 0..65535. */
    fun readPort(): Int? {
        val start = position
        if (!readChar(':')) return null
        // There is no digit limit, only the value bound, so ":080" reads as 80.
        val port = readNumber(radix = 10, maxDigits = null, allowLeadingZeros = true, maxValue = 65535)
        if (port == null) {
            position = start
            return null
        }
        return port.toInt()
    }

    /** A `%<uint32>` zone suffix. */
    fun readScopeId(): Long? {
        val start = position
        if (!readChar('%')) return null
        val scope =
            readNumber(radix = 10, maxDigits = null, allowLeadingZeros = true, maxValue = 0xffffffffL)
        if (scope == null) {
            position = start
            return null
        }
        return scope
    }

    private fun digitOf(char: Char, radix: Int): Int =
        when (char) {
            in '0'..'9' -> char - '0'
            in 'a'..'f' -> if (radix == 16) char - 'a' + 10 else -1
            in 'A'..'F' -> if (radix == 16) char - 'A' + 10 else -1
            else -> -1
        }
}
