package fr.ixdevel.agentos.companion.core

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A value a view subscribes to.
 *
 * A listener is free to read the value and to subscribe or unsubscribe from within the callback.
 * Publishing from several threads at once is not made safe.
 */
open class Observable<T>(initial: T) {

    /** What a viewer should show right now. */
    val value: T
        get() = current

    /**
     * Iterating takes a snapshot, so listeners added or removed during a pass do not disturb the
     * loop that is running.
     */
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    /** Read from any thread. */
    @Volatile private var current: T = initial

    /** True while [listeners] are being told, so that a publish made from inside one is queued
     *  rather than delivered underneath it. */
    private var telling = false

    /** A publish that arrived while [listeners] were being told; delivered when they are done. */
    private var changedMeanwhile = false

    /**
     * Tell [listener] the current value at once, then the value on every change, until the
     * returned token is closed. Closing is idempotent.
     */
    fun observe(listener: (T) -> Unit): Closeable {
        listeners.add(listener)
        listener(current)
        return Closeable { listeners.remove(listener) }
    }

    /**
     * Record [next] and tell the listeners. Nothing happens when [next] equals the current value.
     *
     * When one listener causes another publish, the listeners are not called from inside
     * themselves: the re-entrant publish is delivered by the pass already under way, once the
     * current one has finished.
     */
    protected fun publish(next: T) {
        if (next == current) return
        current = next
        if (telling) {
            changedMeanwhile = true
            return
        }
        telling = true
        try {
            do {
                changedMeanwhile = false
                // Each pass tells the newest value. If B and then C are published during one pass,
                // the next pass tells only C.
                val told = current
                for (listener in listeners) listener(told)
            } while (changedMeanwhile)
        } finally {
            // This is reset even when a listener throws, so later publishes are not queued
            // forever.
            telling = false
        }
    }
}
