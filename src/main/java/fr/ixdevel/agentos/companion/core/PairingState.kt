package fr.ixdevel.agentos.companion.core

/** Where pairing with a computer stands. */
sealed class PairingState {
    /** Nothing entered yet. */
    data object Idle : PairingState()

    /** The invite was read and parsed, the user has not confirmed. */
    data class Preview(val invite: InvitePreview) : PairingState()

    /** The invite could not be used. */
    data class BadInvite(val problem: InviteProblem) : PairingState()

    /** The request is under way. */
    data class Pairing(val invite: InvitePreview) : PairingState()

    /**
     * Pairing succeeded; holds the computer that was paired.
     */
    data class Paired(val computer: Computer) : PairingState()

    /**
     * The request was sent and did not succeed. The invite is kept so the same one can be retried
     * when canRetry is true.
     */
    data class Failed(
        val invite: InvitePreview,
        val problem: PairingProblem,
        val detail: String,
        /** Whether the same invite can be tried again. */
        val canRetry: Boolean,
    ) : PairingState()
}
