package fr.ixdevel.agentos.companion.core

/** Whether the paired computer can be reached. */
sealed class Reach {
    /** Nothing known yet. */
    data object Unknown : Reach()

    /** The link is being checked. */
    data object Checking : Reach()

    /** The machine answered. */
    data class Online(val roundTripMillis: Long?) : Reach()

    /** Nothing answered. */
    data class Offline(val problem: LinkProblem, val detail: String) : Reach()
}
