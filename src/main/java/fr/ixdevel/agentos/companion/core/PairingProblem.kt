package fr.ixdevel.agentos.companion.core

/**
 * The reason a pairing did not complete, shaped for a person.
 */
enum class PairingProblem {
    /** The invitation expired before the pairing completed. */
    EXPIRED,
    /** The host did not accept the invitation's secret. */
    WRONG_SECRET,
    /** The host had no pairing session waiting. */
    NO_ACTIVE_SESSION,
    /** The host could not prove it is the computer the invitation describes. */
    HOST_NOT_AUTHENTICATED,
    /** The host declined to pair. */
    REFUSED,
    /** The host could not be reached. */
    UNREACHABLE,
    /** The host and this app disagree on the protocol. */
    PROTOCOL,
    /** The host refused this invitation as invalid. */
    INVALID,
    /** This phone's own identity could not be used. */
    IDENTITY,
    /** The pairing succeeded but this phone could not store the computer. */
    STORAGE,
    /** Anything else. */
    INTERNAL,
}
