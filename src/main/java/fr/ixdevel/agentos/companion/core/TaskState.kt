package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.DeviceId

/**
 * The state of a task, as displayed to the pilot. A presentation contract:
 * it mentions no Android type, so it is testable like the rest of the model.
 */
data class TaskState(
    val computerId: DeviceId,
    val computerName: String,
    val action: RemoteAction,
    val phase: TaskPhase,
    /** Summaries of completed steps, in order. */
    val progress: List<String>,
    /** True when the pilot has asked the connector to cancel the task. */
    val cancelRequested: Boolean,
) {
    /**
     * Every phase except Ended counts as running, so a task whose cancellation was requested still
     * runs until it ends.
     */
    val running: Boolean get() = phase !is TaskPhase.Ended
}
