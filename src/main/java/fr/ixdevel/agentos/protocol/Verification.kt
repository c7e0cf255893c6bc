/*
 * Holds one verification result: a method string, a pass flag, and evidence strings.
 */
package fr.ixdevel.agentos.protocol

public data class Verification(
    val method: String,
    val passed: Boolean,
    val evidence: List<String>,
)
