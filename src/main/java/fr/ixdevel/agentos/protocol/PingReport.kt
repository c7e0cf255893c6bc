package fr.ixdevel.agentos.protocol

/** What a successful ping answered. */
data class PingReport(
    val roundTripMillis: Long,
    val address: MeshAddress,
    val computer: PeerHello,
)
