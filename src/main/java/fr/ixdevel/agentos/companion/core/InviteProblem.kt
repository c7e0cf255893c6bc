package fr.ixdevel.agentos.companion.core

/** Why a scanned invitation cannot be used. */
enum class InviteProblem {
    NOT_AN_INVITE,
    MALFORMED,
    EXPIRED,
    NO_ADDRESS,
}
