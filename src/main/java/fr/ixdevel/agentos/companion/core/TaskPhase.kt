package fr.ixdevel.agentos.companion.core

/**
 * Where a running task is, as far as this device can tell.
 *
 * It models only what the host tells us: once a host has spoken to the app, a broken link does NOT
 * tell the user the computer did not run their action (see [TaskEnd.NoResult]).
 */
sealed class TaskPhase {
    /** Reaching the computer. */
    data object Connecting : TaskPhase()

    /** Connected; waiting for an answer. */
    data object Requested : TaskPhase()

    /**
     * The computer is waiting for the person at it to allow this action.
     *
     * Carries the host's message, cleaned for display.
     */
    data class AwaitingApproval(val message: String) : TaskPhase()

    /** Started on the computer and not yet over. */
    data object Running : TaskPhase()

    /** Over — one way or another (see [TaskEnd]). */
    data class Ended(val end: TaskEnd) : TaskPhase()
}
