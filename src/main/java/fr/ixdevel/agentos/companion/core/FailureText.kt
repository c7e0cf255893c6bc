package fr.ixdevel.agentos.companion.core

/**
 * A text report about a failure: what happened and where it was thrown, with causes.
 */
object FailureText {
    const val MAX_FRAMES = 10
    const val MAX_CAUSES = 6
    const val MAX_CHARS = 8_000

    /** `agentos://` invitation addresses, which must not survive into the report. */
    private val invitation = Regex("agentos://[^\\s\"']*")

    fun describe(header: List<String>, failure: Throwable): String {
        val out = StringBuilder()
        for (line in header) out.append(line).append('\n')

        var current: Throwable? = failure
        var cause = 0
        while (current != null && cause < MAX_CAUSES) {
            if (cause > 0) out.append("Caused by: ")
            // Only the throwable's own text is scrubbed of invitation addresses; header lines are
            // appended unchanged.
            out.append(invitation.replace(current.toString(), "agentos://…")).append('\n')
            val frames = current.stackTrace
            for (i in 0 until minOf(MAX_FRAMES, frames.size)) {
                out.append("    at ").append(frames[i]).append('\n')
            }
            if (frames.size > MAX_FRAMES) {
                // With 15 frames, 10 are written, then "… 5 more".
                out.append("    … ").append(frames.size - MAX_FRAMES).append(" more\n")
            }
            // A throwable that is its own cause must not loop forever.
            current = current.cause.takeIf { it !== current }
            cause++
        }
        // Drops the last newline before the length check.
        val text = out.toString().trimEnd()
        return if (text.length > MAX_CHARS) text.substring(0, MAX_CHARS) + "\n…" else text
    }
}
