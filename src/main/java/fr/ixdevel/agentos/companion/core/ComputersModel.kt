package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.MeshAddress
import java.io.IOException

/**
 * The model of the Computers screen: what the store knows, and what reaching it tells us right now.
 *
 * Reading the store and dialling a computer run on the background executor, and report back on the
 * main executor.
 */
class ComputersModel(
    private val store: ComputerStore,
    private val gateway: MeshGateway,
    private val executors: AppExecutors,
) {
    private val current = MutableObservable(ComputersState(loaded = false, rows = emptyList(), storageDamaged = false))
    val state: Observable<ComputersState> get() = current

    private val reach = HashMap<DeviceId, Reach>()
    private val checks = HashMap<DeviceId, CancelToken>()
    private var damaged = false
    /**
     * loading is never reset, so the store is read at most once per model.
     */
    private var loading = false

    /** Loads the list from the store, once. */
    fun load() {
        if (loading) return
        loading = true
        executors.background.execute {
            val loaded = store.load()
            executors.main.execute {
                damaged = loaded.damaged
                publish()
            }
        }
    }

    /** What the store knows of `id`. Only valid once the list has been loaded. */
    fun find(id: DeviceId): Computer? = store.snapshot().firstOrNull { it.deviceId == id }

    /** Dials every computer known. */
    fun refresh() {
        // Before the list has loaded, the snapshot is empty and nothing is dialled.
        store.snapshot().forEach { check(it.deviceId) }
    }

    /** Dials one computer and reports what it found. Does nothing while a check of the same computer is running. */
    fun check(id: DeviceId) {
        val computer = find(id) ?: return
        if (checks.containsKey(id)) return
        val token = CancelToken()
        checks[id] = token
        reach[id] = Reach.Checking
        publish()
        executors.background.execute {
            val result = try {
                // Both calls run on the background executor. The store's methods are synchronized
                // against the main thread's reads.
                val report = gateway.ping(computer.toPeer(), token)
                // The computer has just told us where it is and what it is called: keep both.
                store.reached(id, report.computer.name, report.address)
                Reach.Online(report.roundTripMillis)
            } catch (e: Exception) {
                Reach.Offline(linkProblemOf(e), detailOf(e))
            }
            executors.main.execute {
                // Results of a cancelled check, and of a check of a computer since forgotten, are dropped here.
                if (checks[id] !== token) return@execute
                checks.remove(id)
                reach[id] = result
                publish()
            }
        }
    }

    /** Forgets the computer and cancels any check of it. */
    fun forget(id: DeviceId) {
        // The cancelled check's result is then dropped by the token test in check.
        checks.remove(id)?.cancel()
        reach.remove(id)
        executors.background.execute {
            try {
                store.remove(id)
            } catch (_: IOException) {
                // The list on disk is unchanged, and publish() below shows it.
            }
            // This publishes after the store has changed or failed to, so the rows show what is on
            // disk.
            executors.main.execute { publish() }
        }
    }

    /**
     * Stores a computer that has just been paired, and shows it online without dialling it again.
     * A check already running for the same identity is cancelled.
     */
    @Throws(IOException::class)
    fun paired(computer: Computer) {
        // A failed write throws before anything is shown.
        store.put(computer)
        // put has already run on the calling thread, so this runs only after a successful write.
        executors.main.execute {
            checks.remove(computer.deviceId)?.cancel()
            reach[computer.deviceId] = Reach.Online(null)
            publish()
        }
    }

    /**
     * Records that the computer was just reached: its name and the address that answered. A computer
     * being forgotten meanwhile stays forgotten.
     */
    fun reached(id: DeviceId, name: String, address: MeshAddress) {
        store.reached(id, name, address)
        executors.main.execute {
            // If a forget has already removed it from the store, the computer is not shown as
            // online again.
            if (find(id) == null) return@execute
            // A check already running reports its own verdict.
            if (checks.containsKey(id)) return@execute
            reach[id] = Reach.Online(null)
            publish()
        }
    }

    private fun publish() {
        val rows = store.snapshot()
            .sortedWith(compareBy({ it.name.lowercase() }, { it.deviceId }))
            .map { ComputerRow(it, reach[it.deviceId] ?: Reach.Unknown) }
        current.set(ComputersState(loaded = true, rows = rows, storageDamaged = damaged))
    }
}
