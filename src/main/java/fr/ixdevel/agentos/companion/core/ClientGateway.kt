package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.ClientConfig
import fr.ixdevel.agentos.protocol.ClientIdentity
import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.LocalDevice
import fr.ixdevel.agentos.protocol.MeshClient
import fr.ixdevel.agentos.protocol.MeshPeer
import fr.ixdevel.agentos.protocol.PairedPeer
import fr.ixdevel.agentos.protocol.PairingInvite
import fr.ixdevel.agentos.protocol.PingReport
import fr.ixdevel.agentos.protocol.TaskObserver
import fr.ixdevel.agentos.protocol.TaskReport
import fr.ixdevel.agentos.protocol.TaskSpec
import java.io.Closeable

/**
 * The native face of the companion.
 *
 * Talks through two [MeshClient]s over ONE shared [ClientIdentity] —
 * so callers only ever see [deviceId] and [MeshGateway]'s three
 * operations.
 *
 * Two transports, not one: pairing and dispatch go through the regular
 * client, while pinging goes through a quick one with its own, shorter
 * backoff policy.
 *
 * The identity loads lazily, behind the first call, so constructing a
 * gateway cannot fail or stall — only after [close] does it refuse
 * work.
 */
class ClientGateway(
    private val identity: () -> ClientIdentity,
    private val device: () -> LocalDevice,
    private val config: ClientConfig = ClientConfig(),
    private val quickConfig: ClientConfig = QUICK,
) : MeshGateway, Closeable {

    private class Clients(
        val identity: ClientIdentity,
        val regular: MeshClient,
        val quick: MeshClient,
    )

    /**
     * Read and written only under this object's monitor, by clients() and close().
     */
    private var clients: Clients? = null
    private var closed = false

    /**
     * Synchronized, so concurrent first calls build a single pair of clients.
     */
    @Synchronized
    private fun clients(): Clients {
        // After close, every operation throws IllegalStateException instead of building new
        // clients.
        check(!closed) { "this gateway is closed" }
        // Cached only after a full success; a failed load leaves it null, so the next call tries
        // again.
        clients?.let { return it }

        // Any failure to load the identity surfaces as a typed
        // IdentityUnavailableException.
        val resolved = try {
            identity()
        } catch (e: IdentityUnavailableException) {
            // Rethrown as is, so it is not wrapped a second time.
            throw e
        } catch (e: Exception) {
            throw IdentityUnavailableException(
                "the identity of this device is not available (${e.javaClass.simpleName})",
                e,
            )
        }
        // The device is described only once the identity has loaded.
        val local = device()
        val created = Clients(
            identity = resolved,
            regular = MeshClient(resolved, local, config),
            quick = MeshClient(resolved, local, quickConfig),
        )
        // Assigned only after both constructors return; a throw from either leaves nothing cached.
        clients = created
        return created
    }

    override fun deviceId(): DeviceId = clients().identity.deviceId

    override fun pair(invite: PairingInvite, cancel: CancelToken): PairedPeer =
        clients().regular.pair(invite, cancel)

    override fun ping(peer: MeshPeer, cancel: CancelToken): PingReport =
        clients().quick.ping(peer, cancel)

    override fun runTask(
        peer: MeshPeer,
        task: TaskSpec,
        observer: TaskObserver,
        cancel: CancelToken,
    ): TaskReport = clients().regular.runTask(peer, task, observer, cancel)

    /** Closes both clients (idempotent). */
    @Synchronized
    override fun close() {
        // The flag stays set, so a later call cannot rebuild the clients; a second close finds
        // null and only sets the flag again.
        closed = true
        clients?.let {
            it.regular.close()
            it.quick.close()
        }
        clients = null
    }

    companion object {
        /** The backoff policy of the quick client: short cooldowns for pings. */
        val QUICK = ClientConfig(
            minCooldownMillis = 4_000,
            maxCooldownMillis = 5_000,
            verifyCooldownMillis = 5_000,
            warmCooldownMillis = 1_500,
        )
    }
}
