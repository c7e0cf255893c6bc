package fr.ixdevel.agentos.protocol

/**
 * One entry of the local list of paired peers.
 *
 * @property manifest the peer's manifest, or null when none is known.
 * @property address the address the peer is reached on.
 */
public data class PairedPeer(
    public val deviceId: DeviceId,
    public val name: String,
    public val deviceType: DeviceType,
    public val manifest: DeviceManifest?,
    public val address: MeshAddress,
) {
    /**
     * The result holds exactly one address; name, deviceType and manifest are left out.
     */
    public fun toPeer(): MeshPeer = MeshPeer(deviceId = deviceId, addresses = listOf(address))
}
