package fr.ixdevel.agentos.protocol

/**
 * Lifecycle of a task; [wire] is the text each status takes on the wire.
 */
public enum class TaskStatus(
    override val wire: String,
    /** True for the statuses that close a task. */
    public val isFinal: Boolean,
) : WireEnum {
    /**
     * The wire text is the constant name in lower case. The four open states come first, and the
     * five that close a task follow.
     */
    PENDING("pending", false),
    AWAITING_APPROVAL("awaiting_approval", false),
    DISPATCHED("dispatched", false),
    RUNNING("running", false),
    SUCCEEDED("succeeded", true),
    FAILED("failed", true),
    CANCELLED("cancelled", true),
    REJECTED("rejected", true),
    TIMED_OUT("timed_out", true),
}
