package fr.ixdevel.agentos.protocol

/** A mesh peer and the addresses it can be reached on. */
public class MeshPeer(
    public val deviceId: DeviceId,
    public val addresses: List<MeshAddress>,
) {
    /**
     * Prints deviceId.short() rather than the full id.
     */
    override fun toString(): String = "MeshPeer(${deviceId.short()}, $addresses)"
}
