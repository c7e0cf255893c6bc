package fr.ixdevel.agentos.protocol

/** The error of a failed task. */
data class TaskError(
    val code: ErrorCode,
    val message: String,
    val retryable: Boolean,
)
