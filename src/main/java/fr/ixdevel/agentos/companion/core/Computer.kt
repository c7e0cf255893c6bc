package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.DeviceType
import fr.ixdevel.agentos.protocol.MeshAddress
import fr.ixdevel.agentos.protocol.MeshPeer

/**
 * A paired computer, as the companion stores it: its identity, its
 * human name, its type, the addresses it was reached at, and when it
 * was paired.
 */
data class Computer(
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    val addresses: List<MeshAddress>,
    val pairedAtEpochSeconds: Long,
) {
    /** The reference dispatch and reachability take. */
    fun toPeer(): MeshPeer = MeshPeer(deviceId, addresses)
}
