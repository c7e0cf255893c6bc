package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.ErrorCode

/**
 * How a task ended, as the app tells it to the pilot.
 *
 * Every text here comes from the host's report, already cleaned and bounded for display; an empty
 * one means the host said nothing.
 */
sealed class TaskEnd {
    /**
     * The computer ran the action and says it worked.
     *
     * [verification] is the method the host checked it by, [evidence] what that check saw, and
     * [systemSummary] the facts read from a system-info action's output (null for every other action).
     */
    data class Succeeded(
        val summary: String,
        val verification: String,
        val evidence: List<String>,
        val systemSummary: SystemSummary?,
    ) : TaskEnd()

    /** The computer would not run the action, for [reason]; nothing ran. */
    data class Refused(val reason: Refusal, val detail: String) : TaskEnd()

    /** The action ran and did not work. Carries the host's error [code]. */
    data class Failed(
        val code: ErrorCode,
        val detail: String,
        val evidence: List<String>,
    ) : TaskEnd()

    /** The computer reports the task cancelled. */
    data class Cancelled(val detail: String) : TaskEnd()

    /** The computer reports the task ran out of time. */
    data class TimedOut(val detail: String) : TaskEnd()

    /**
     * No verdict came back: the link failed with [problem]. [detail] is the local error, for the screen.
     *
     * Once a host has spoken to the app, this does NOT mean nothing ran: [mayHaveRun] says so.
     * [canRetry] is whether asking again is offered.
     */
    data class NoResult(
        val problem: LinkProblem,
        val detail: String,
        val mayHaveRun: Boolean,
        val canRetry: Boolean,
    ) : TaskEnd()
}
