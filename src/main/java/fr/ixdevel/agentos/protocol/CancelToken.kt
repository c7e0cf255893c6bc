package fr.ixdevel.agentos.protocol

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cancels an operation.
 *
 * [cancel] can be called from any thread.
 */
class CancelToken {
    private val cancelled = AtomicBoolean(false)
    private val lock = Any()
    private val actions = LinkedHashSet<() -> Unit>()

    val isCancelled: Boolean get() = cancelled.get()

    /** Idempotent. */
    fun cancel() {
        // Only the first caller snapshots and runs the actions. Later calls return at once.
        if (!cancelled.compareAndSet(false, true)) return
        // Run outside the lock: an action may release resources or call back in.
        val toRun: List<() -> Unit>
        synchronized(lock) {
            toRun = actions.toList()
            actions.clear()
        }
        for (action in toRun) {
            runQuietly(action)
        }
    }

    /**
     * Registers an action to run on cancellation; runs it at once if already
     * cancelled or already registered.
     */
    internal fun onCancel(action: () -> Unit): Closeable {
        val registered =
            synchronized(lock) {
                // The flag is checked under the lock, so a racing cancel either snapshots this
                // action or makes this call run it. An action is never dropped.
                if (cancelled.get()) false else actions.add(action)
            }
        if (!registered) {
            runQuietly(action)
            return Closeable {}
        }
        // Closing after cancellation removes nothing, because the set is already empty.
        return Closeable { synchronized(lock) { actions.remove(action) } }
    }

    internal fun throwIfCancelled() {
        if (isCancelled) throw MeshException.Cancelled("cancelled")
    }

    private fun runQuietly(action: () -> Unit) {
        try {
            action()
        } catch (_: RuntimeException) {
            // A cancellation cleanup must not break the canceller.
        }
    }
}
