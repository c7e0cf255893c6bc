package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.MeshPeer
import fr.ixdevel.agentos.protocol.PairedPeer
import fr.ixdevel.agentos.protocol.PairingInvite
import fr.ixdevel.agentos.protocol.PingReport
import fr.ixdevel.agentos.protocol.TaskObserver
import fr.ixdevel.agentos.protocol.TaskReport
import fr.ixdevel.agentos.protocol.TaskSpec

/** The link operations the core needs. */
interface MeshGateway {
    /**
     * IdentityModel calls this on a background thread; any Exception thrown becomes
     * IdentityState.Unavailable.
     */
    fun deviceId(): DeviceId

    /**
     * An IdentityUnavailableException thrown here maps to LinkProblem.IDENTITY.
     */
    fun pair(invite: PairingInvite, cancel: CancelToken): PairedPeer

    fun ping(peer: MeshPeer, cancel: CancelToken): PingReport

    /** Runs [task] on [peer], reporting progress to [observer]. */
    fun runTask(peer: MeshPeer, task: TaskSpec, observer: TaskObserver, cancel: CancelToken): TaskReport
}
