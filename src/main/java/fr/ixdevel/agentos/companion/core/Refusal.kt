package fr.ixdevel.agentos.companion.core

/** Why an action was refused. */
enum class Refusal {
    /** The person said no. */
    BY_USER,
    /** The request expired before any decision was made. */
    APPROVAL_EXPIRED,
    BY_POLICY,
    INVALID_PARAMETERS,
    NOT_SUPPORTED,
    /**
     * Any reason not covered by the values above.
     */
    OTHER,
}
