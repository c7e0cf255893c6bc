package fr.ixdevel.agentos.protocol

import java.io.Closeable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A one-shot timer service on a single daemon thread.
 *
 * `removeOnCancel` takes a cancelled task out of the queue at once, and the keep-alive lets the
 * idle worker thread end.
 */
internal class Watchdog(threadName: String) : Closeable {

    /**
     * There is one thread, so timer actions run one at a time, and a slow action delays the ones
     * due after it.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { r -> Thread(r, threadName).apply { isDaemon = true } }
        .apply {
            removeOnCancelPolicy = true
            setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS)
            // After 10 idle seconds the thread ends, and the next arm starts a fresh one.
            allowCoreThreadTimeOut(true)
        }

    /** Handle on an armed timer. */
    public class Guard internal constructor() {
        @Volatile internal var future: ScheduledFuture<*>? = null

        /** Whether the timer fired. */
        @Volatile public var fired: Boolean = false
            internal set

        /** Stops the timer if it has not fired yet. */
        public fun disarm() {
            // With false, an action already running is not interrupted. Cancelling after the timer
            // has fired changes nothing.
            future?.cancel(false)
        }
    }

    /** Runs [action] once, [delayMillis] from now, unless the returned guard is disarmed first. */
    public fun arm(delayMillis: Long, action: () -> Unit): Guard {
        val guard = Guard()
        val future = executor.schedule(
            {
                // Marked before the action runs.
                guard.fired = true
                try {
                    // Only RuntimeException is caught; an Error still escapes this run.
                    action()
                } catch (e: RuntimeException) {
                    // An exception from the action is dropped.
                }
            },
            delayMillis.coerceAtLeast(0),
            TimeUnit.MILLISECONDS,
        )
        // The future is stored only after schedule returns, and until then disarm has nothing to
        // cancel.
        guard.future = future
        return guard
    }

    override fun close() {
        // Pending timers are dropped without running, and a running action is interrupted.
        executor.shutdownNow()
    }

    private companion object {
        const val KEEP_ALIVE_SECONDS: Long = 10
    }
}
