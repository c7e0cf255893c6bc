package fr.ixdevel.agentos.protocol

/** The hello a computer introduces itself with. */
data class PeerHello(
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    val protocolVersion: Long,
    val agentosVersion: String,
    val paired: Boolean,
    val listenPort: Int?,
)
