package fr.ixdevel.agentos.companion.core

/** Everything the list screen shows, replaced in one piece. */
data class ComputersState(
    /** False until the first read has completed: no "no computers" before knowing. */
    val loaded: Boolean,
    /** Rows in display order. */
    val rows: List<ComputerRow>,
    /** Some stored rows were unreadable; `rows` lists only the readable ones. */
    val storageDamaged: Boolean,
)
