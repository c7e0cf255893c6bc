package fr.ixdevel.agentos.companion.core

/** Why a link attempt failed, without the technical diagnostic. */
enum class LinkProblem {
    /** The computer did not answer. */
    UNREACHABLE,
    /** Someone else answered on this address. */
    WRONG_DEVICE,
    /** The link is no longer valid on the computer side. */
    REVOKED,
    /** There is no link with the computer. */
    NOT_PAIRED,
    /** The peer did not follow the protocol. */
    PROTOCOL,
    /** A refusal from the computer. */
    REFUSED,
    /** The task was lost before it was accepted. */
    LOST_BEFORE_START,
    /** The task was accepted, then lost before a final answer arrived. */
    LOST_AFTER_START,
    /** No answer within the allowed time: the state on the computer is unknown. */
    TIMEOUT,
    /** Our side cancelled. */
    CANCELLED,
    /** Reading or creating the local identity did not work. */
    IDENTITY,
    /** Anything else. */
    INTERNAL,
}
