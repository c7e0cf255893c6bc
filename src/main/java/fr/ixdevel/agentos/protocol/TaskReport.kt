package fr.ixdevel.agentos.protocol

import java.util.UUID

/**
 * Outcome of a task, with the origin [address] and the [computer] identity it came from.
 */
public data class TaskReport(
    val taskId: UUID,
    val idempotencyKey: String,
    val status: TaskStatus,
    val outcome: TaskOutcome?,
    val error: TaskError?,
    val address: MeshAddress,
    val computer: PeerHello,
) {
    /**
     * Only SUCCEEDED counts; CANCELLED, REJECTED and TIMED_OUT are final too but give false here.
     */
    public val succeeded: Boolean get() = status == TaskStatus.SUCCEEDED
}
