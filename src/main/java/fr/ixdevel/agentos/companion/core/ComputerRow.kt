package fr.ixdevel.agentos.companion.core

/**
 * A paired computer as the companion shows it: its entry, joined with
 * a [Reach] verdict.
 */
data class ComputerRow(val computer: Computer, val reach: Reach)
