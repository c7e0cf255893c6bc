package fr.ixdevel.agentos.companion.platform

import android.content.Context
import android.os.SystemClock
import fr.ixdevel.agentos.companion.core.StepLog
import java.io.File

/**
 * The sequence of steps of the last discovery run, persisted to a file in the app's files directory.
 * See [StepLog] for how runs are recorded.
 */
object ScanTrace {
    private const val FILE = "scan-steps.txt"

    /** Created once and shared by all callers in the process. */
    @Volatile private var log: StepLog? = null

    private fun of(context: Context): StepLog {
        log?.let { return it }
        synchronized(this) {
            // Checked again under the lock, since another thread may have created the log while
            // this one waited.
            log?.let { return it }
            // applicationContext, so the shared log never holds an Activity. elapsedRealtime is
            // monotonic, unaffected by wall-clock changes.
            return StepLog(
                file = File(context.applicationContext.filesDir, FILE),
                now = SystemClock::elapsedRealtime,
            ).also { log = it }
        }
    }

    /** Open a run. */
    fun begin(context: Context, first: String) = of(context).begin(first)

    fun step(context: Context, text: String) = of(context).step(text)

    /** Close the current run. */
    fun end(context: Context) = of(context).end()

    fun read(context: Context): String? = of(context).read()
}
