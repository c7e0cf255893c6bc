package fr.ixdevel.agentos.protocol

import java.net.InetAddress

/**
 * An address of the mesh. Only *where* is in here, never *who*.
 *
 * Parsing is strict: only the forms the address parser reads are accepted.
 */
class IpAddress private constructor(private val bytes: ByteArray) {
    /** A 4-byte address carries IPv4, a 16-byte address IPv6; never both. */
    val isIpv4: Boolean get() = bytes.size == 4
    val isIpv6: Boolean get() = bytes.size == 16

    /** The raw bytes. A copy: the address is a value. */
    fun toByteArray(): ByteArray = bytes.clone()

    /** 0.0.0.0 or ::. */
    val isUnspecified: Boolean get() = bytes.all { it.toInt() == 0 }

    /** 224.0.0.0/4 or ff00::/8. */
    val isMulticast: Boolean
        get() = if (isIpv4) bytes[0].toInt() and 0xF0 == 0xE0
        else bytes[0].toInt() and 0xFF == 0xFF

    val isBroadcast: Boolean get() = isIpv4 && bytes.all { it.toInt() and 0xFF == 0xFF }

    /** Marks nothing about reachability: being a candidate is not being reachable. */
    val isUnicast: Boolean get() = !isUnspecified && !isMulticast && !isBroadcast

    /** For opening a socket. A scope id, where needed, is added by MeshAddress. */
    fun toInetAddress(): InetAddress = InetAddress.getByAddress(bytes)

    override fun equals(other: Any?) = other is IpAddress && other.bytes.contentEquals(bytes)
    override fun hashCode() = bytes.contentHashCode()

    /** Canonical forms: lowercase without zero padding for IPv6, except ::ffff: for IPv4-mapped. */
    override fun toString(): String = if (isIpv4) ipv4Text(bytes, 0) else ipv6Text()

    private fun ipv6Text(): String {
        // Two bytes make one big-endian group: 0x20, 0x01 gives 0x2001. The "and" runs before the
        // "shl" because infix calls are applied left to right.
        val segments = IntArray(8) { index -> (bytes[2 * index].toInt() and 0xFF shl 8) or (bytes[2 * index + 1].toInt() and 0xFF) }
        // IPv4-mapped means 80 zero bits followed by ffff, as in ::ffff:192.0.2.1.
        val mapped = segments.copyOfRange(0, 5).all { it == 0 } && segments[5] == 0xFFFF
        if (mapped) return "::ffff:" + ipv4Text(bytes, 12)
        // Longest run of zero groups, the first one on a tie
        var run = 0
        var bestStart = 0
        var runStart = 0
        var runLength = 0
        for (index in 0 until 8) {
            if (segments[index] == 0) {
                if (runLength == 0) runStart = index
                // The strict ">" keeps the first run when two runs have the same length.
                if (++runLength > run) { run = runLength; bestStart = runStart }
            } else {
                runLength = 0
            }
        }
        // A lone zero group stays "0" rather than "::": 2001:db8:0:1:1:1:1:1.
        return if (run > 1) {
            groups(segments, 0, bestStart) + "::" + groups(segments, bestStart + run, 8)
        } else {
            groups(segments, 0, 8)
        }
    }

    private fun groups(groups: IntArray, from: Int, to: Int) =
        (from until to).joinToString(":") { Integer.toHexString(groups[it]) }

    companion object {
        fun parse(text: String): IpAddress =
            parseOrNull(text) ?: throw InvalidAddressException("not an IP address")

        fun parseOrNull(text: String): IpAddress? {
            val parser = AddressParser(text)
            val address = parser.readIpv4() ?: parser.readIpv6() ?: return null
            // Any trailing characters make the whole text invalid.
            return if (parser.atEnd()) IpAddress(address) else null
        }

        fun of(bytes: ByteArray): IpAddress {
            require(bytes.size == 4 || bytes.size == 16) { "an IP address has 4 or 16 bytes" }
            // The bytes are copied, so later changes by the caller cannot alter this value.
            return IpAddress(bytes.clone())
        }

        /**
         * This does no copy and no size check, so the array must come from the parser and not be
         * kept anywhere else.
         */
        internal fun ofParsed(bytes: ByteArray): IpAddress = IpAddress(bytes)

        private fun ipv4Text(bytes: ByteArray, offset: Int) =
            (0 until 4).joinToString(".") { (bytes[offset + it].toInt() and 0xFF).toString() }
    }
}
