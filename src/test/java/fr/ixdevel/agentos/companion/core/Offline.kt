package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.MeshPeer
import fr.ixdevel.agentos.protocol.PairingInvite
import fr.ixdevel.agentos.protocol.TaskObserver
import fr.ixdevel.agentos.protocol.TaskSpec
import java.util.concurrent.Executor

/** The gateway of rules that never reach the mesh: any call to it fails the test. */
internal val unusedGateway = object : MeshGateway {
    override fun deviceId() = error("unused")
    override fun pair(invite: PairingInvite, cancel: CancelToken) = error("unused")
    override fun ping(peer: MeshPeer, cancel: CancelToken) = error("unused")
    override fun runTask(peer: MeshPeer, task: TaskSpec, observer: TaskObserver, cancel: CancelToken) = error("unused")
}

/** Main and background work both run at once, on the test's thread. */
internal val direct = AppExecutors(Executor { it.run() }, Executor { it.run() })
