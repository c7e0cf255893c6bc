package fr.ixdevel.agentos.protocol

import kotlinx.serialization.json.JsonElement

/** The outcome of a completed task. */
data class TaskOutcome(
    val summary: String,
    val output: JsonElement,
    val verification: Verification,
)
