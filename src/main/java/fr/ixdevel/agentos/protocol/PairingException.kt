/*
 * Represents pairing failures as sealed exception kinds, each of which exposes an optional
 * protocol reason string. fromReason turns a reason received from the host back into an exception:
 * four known reasons map to their own kinds, and any other value becomes Rejected with sanitized
 * text. Rejected and Transport report a null reason, while ProtocolViolation and InvalidInput both
 * report protocol_error, so reason does not identify a single kind.
 */
package fr.ixdevel.agentos.protocol

public sealed class PairingException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * Its reason is null, so a Rejected built by fromReason does not give back the string it came
     * from; that string survives only as sanitized text.
     */
    public class Rejected(public val text: String) :
        PairingException("pairing refused by the host: $text") {
        override val reason: String? get() = null
    }

    public class ProtocolViolation(message: String) :
        PairingException("pairing protocol error: $message") {
        override val reason: String? get() = REASON_PROTOCOL_ERROR
    }

    /**
     * The MeshException is passed on as the cause and also kept as error, so its ErrorCode stays
     * reachable.
     */
    public class Transport(public val error: MeshException) :
        PairingException("pairing connection failed: ${error.message}", error) {
        override val reason: String? get() = null
    }

    public class InvalidInput(message: String) :
        PairingException("invalid pairing request: $message") {
        override val reason: String? get() = REASON_PROTOCOL_ERROR
    }

    public class HostAuthenticationFailed :
        PairingException("the host could not be authenticated") {
        override val reason: String? get() = REASON_HOST_AUTHENTICATION_FAILED
    }

    public class WrongSecret :
        PairingException("the invite secret was not accepted") {
        override val reason: String? get() = REASON_WRONG_SECRET
    }

    public class NoActiveSession :
        PairingException("no matching pairing session is open on the host") {
        override val reason: String? get() = REASON_NO_ACTIVE_SESSION
    }

    public class Expired :
        PairingException("the pairing invite has expired") {
        override val reason: String? get() = REASON_EXPIRED
    }

    /**
     * The protocol-level reason code of this failure, or null when it has none.
     */
    public abstract val reason: String?

    public companion object {
        // These constants are the strings that each subclass's reason returns and that fromReason
        // matches against.
        public const val REASON_PROTOCOL_ERROR: String = "protocol_error"
        public const val REASON_HOST_AUTHENTICATION_FAILED: String = "host_authentication_failed"
        public const val REASON_WRONG_SECRET: String = "wrong_secret"
        public const val REASON_WRONG_CODE: String = "wrong_code"
        public const val REASON_NO_ACTIVE_SESSION: String = "no_active_session"
        public const val REASON_EXPIRED: String = "expired"

        // Example: "expired" yields Expired, whose reason is "expired" again, while "busy" yields
        // Rejected holding Text.sanitize("busy") and a null reason.
        internal fun fromReason(reason: String): PairingException = when (reason) {
            REASON_HOST_AUTHENTICATION_FAILED -> HostAuthenticationFailed()
            REASON_EXPIRED -> Expired()
            REASON_WRONG_SECRET -> WrongSecret()
            REASON_NO_ACTIVE_SESSION -> NoActiveSession()
            // Unknown reasons come from the peer, so they are sanitized before use.
            else -> Rejected(text = Text.sanitize(reason))
        }
    }
}
