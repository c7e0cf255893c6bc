package fr.ixdevel.agentos.companion.core

import java.io.File

/**
 * The steps taken during one run, one line per step, each line timed to the millisecond from the start.
 *
 * Capped in lines, not in characters: at most [MAX_LINES] lines, each cut to [MAX_LINE_CHARS] characters.
 */
class StepLog(
    private val file: File,
    private val now: () -> Long,
) {
    private var startedAt = 0L
    private var lines = 0
    private var open = false

    /** Opens a fresh log, replacing the previous one. */
    @Synchronized
    fun begin(first: String) {
        startedAt = now()
        lines = 0
        open = true
        write(first, append = false)
    }

    /** Adds a step, reopening the log when its file still exists; nothing is added past [MAX_LINES]. */
    @Synchronized
    fun step(text: String) {
        // After end() deletes the file, steps are dropped until begin() or until the file exists
        // again.
        if (!open) {
            if (!file.isFile) return
            open = true
            startedAt = now() // reopened from an existing file: times count from this step
        }
        // The count covers only lines written since begin() or the reopening, so a reopened file
        // can hold more than MAX_LINES in total.
        if (lines >= MAX_LINES) return
        write(text, append = true)
    }

    /** Closes the log and deletes its file. */
    @Synchronized
    fun end() {
        open = false
        lines = 0
        file.delete()
    }

    /** The steps to show, or null when there is no file, it is empty or it cannot be read. */
    @Synchronized
    fun read(): String? {
        return try {
            if (file.isFile) file.readText().trimEnd().takeIf { it.isNotEmpty() } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun write(text: String, append: Boolean) {
        // A clock that steps backwards would otherwise print a negative time.
        val ms = (now() - startedAt).coerceAtLeast(0)
        // A step that breaks its line would fake the following ones: one step, one line.
        val line = "+$ms ms  ${text.replace('\n', ' ').take(MAX_LINE_CHARS)}\n"
        try {
            if (append) file.appendText(line) else file.writeText(line)
            // Counted only after the write succeeds, so a failed write does not use up the cap.
            lines++
        } catch (e: Exception) {
            // a failed write leaves the log and its count as they were
        }
    }

    companion object {
        const val MAX_LINES = 60
        const val MAX_LINE_CHARS = 200
    }
}
