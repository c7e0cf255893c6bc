package fr.ixdevel.agentos.protocol

/** A network interface and the addresses it carries. */
public data class NetInterface(
    public val name: String,
    public val addresses: List<IpAddress>,
    public val isLoopback: Boolean,
)
