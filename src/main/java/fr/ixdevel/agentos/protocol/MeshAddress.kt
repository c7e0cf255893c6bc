package fr.ixdevel.agentos.protocol

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The address to open a socket on, scope included.
 *
 * The scope id is the interface index and is kept here, not in the IpAddress.
 */
class MeshAddress(
    val ip: IpAddress,
    val port: Int,
    /** 0 unless the address is link-local IPv6. */
    val scopeId: Long = 0L,
) {
    init {
        // Port 0 is accepted.
        require(port in 0..MAX_PORT) { "a port is between 0 and $MAX_PORT" }
        // The upper bound is 2^32 − 1, the largest unsigned 32-bit value.
        require(scopeId in 0..MAX_SCOPE_ID) { "a scope id is between 0 and $MAX_SCOPE_ID" }
        require(scopeId == 0L || ip.isIpv6) { "only IPv6 addresses have a scope id" }
    }

    fun toInetSocketAddress(): InetSocketAddress {
        // Inet6Address takes an Int scope, so an id such as 3000000000 goes to the unscoped
        // branch.
        val address: InetAddress = if (ip.isIpv6 && scopeId in 1L..Int.MAX_VALUE) {
            // A null host name means no lookup is made.
            Inet6Address.getByAddress(null, ip.toByteArray(), scopeId.toInt())
        } else {
            ip.toInetAddress()
            // A scope id beyond an interface index cannot be turned into one: the
            // address is then opened unscoped rather than refused at the door.
        }
        return InetSocketAddress(address, port)
    }

    override fun equals(other: Any?) =
        other is MeshAddress && other.ip == ip && other.port == port && other.scopeId == scopeId
    override fun hashCode() = (ip.hashCode() * 31 + port) * 31 + scopeId.hashCode()

    /** ip:port for IPv4, [ip]:port for IPv6, and %scope for the link-local ones. */
    override fun toString(): String = when {
        ip.isIpv4 -> "$ip:$port"
        // Scope 0 is printed without "%".
        scopeId == 0L -> "[$ip]:$port"
        else -> "[$ip%$scopeId]:$port"
    }

    companion object {
        private const val MAX_PORT = 65535
        private const val MAX_SCOPE_ID = 4294967295L

        fun parse(text: String): MeshAddress =
            parseOrNull(text) ?: throw InvalidAddressException("not <ipv4>:<port> or [<ipv6>]:<port>")

        // Reads <ipv4>:<port> or [<ipv6>%<scope>]:<port>, the scope being optional;
        // the whole text has to be consumed.
        fun parseOrNull(text: String): MeshAddress? {
            val parser = AddressParser(text)
            val v4 = parser.readIpv4()
            if (v4 != null) {
                // An IPv4 address has no brackets and no scope.
                val port = parser.readPort() ?: return null
                val meshAddress = MeshAddress(IpAddress.ofParsed(v4), port)
                return if (parser.atEnd()) meshAddress else null
            }
            if (!parser.readChar('[')) return null
            val v6 = parser.readIpv6() ?: return null
            // An absent scope becomes 0, which means unscoped.
            val scope = parser.readScopeId() ?: 0L
            if (!parser.readChar(']')) return null
            val port = parser.readPort() ?: return null
            // If the parsed port or scope falls outside the checked ranges, the constructor throws
            // instead of returning null.
            val meshAddress = MeshAddress(IpAddress.ofParsed(v6), port, scope)
            return if (parser.atEnd()) meshAddress else null
        }
    }
}
