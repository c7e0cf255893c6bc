package fr.ixdevel.agentos.companion.platform

import android.content.Context
import android.os.Build
import fr.ixdevel.agentos.companion.core.FailureText
import java.io.File

/**
 * Holds the last unrecovered crash on disk. The trace is written synchronously from the crashing
 * thread with [File.writeText], then the crash is passed on unchanged to the handler installed before.
 *
 * A single file, not one per crash: each new crash overwrites the previous one.
 */
object CrashReports {
    private const val FILE = "last-failure.txt"

    /** Install at startup. The previous handler is kept and always given the crash afterwards, so
     *  capturing a trace never swallows the crash. */
    fun install(context: Context) {
        val target = fileOf(context)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Built once at install, so the crash path never queries the package manager. A failed
        // lookup shows as "?".
        val header = listOf(
            "AgentOS ${versionOf(context)}",
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}",
        )
        Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
            runCatching {
                val parts = header + ("Thread: ${thread.name}")
                target.writeText(FailureText.describe(parts, failure))
            }
            // Runs even when the write failed, since runCatching swallows any error from it.
            // Nothing is forwarded when no handler was installed before.
            previous?.uncaughtException(thread, failure)
        }
    }

    /** The last unrecovered crash, or null when none has been recorded. */
    fun read(context: Context): String? =
        try {
            // A missing file, blank content or a read error all give null.
            fileOf(context).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

    fun clear(context: Context) {
        // The result of delete is ignored, so clearing when nothing was recorded is a no-op.
        fileOf(context).delete()
    }

    private fun fileOf(context: Context) = File(context.filesDir, FILE)

    private fun versionOf(context: Context): String =
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${info.longVersionCode})"
        } catch (e: Exception) {
            "?"
        }
}
