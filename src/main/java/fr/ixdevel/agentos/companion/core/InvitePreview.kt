package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.MeshAddress

/** What an invitation says. */
data class InvitePreview(
    val hostName: String,
    val hostId: DeviceId,
    val addresses: List<MeshAddress>,
    val expiresAtEpochSeconds: Long,
    /** Already in the address book. */
    val alreadyListed: Boolean,
)
