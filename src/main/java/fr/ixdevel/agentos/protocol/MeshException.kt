/*
 * Models mesh connection failures as a sealed set of exception kinds, and each kind maps itself to
 * an ErrorCode through the abstract code property. Because the class is sealed, a when over
 * MeshException can cover every kind without an else branch. Unreachable, UnexpectedPeer, Tls,
 * Closed and TaskLost all report PEER_UNREACHABLE, so the code alone cannot tell them apart, and
 * callers that need the difference must match on the subclass.
 */
package fr.ixdevel.agentos.protocol

public sealed class MeshException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Each subclass computes this in a getter rather than storing it, which lets Remote return the
     * peer's code instead of a fixed one.
     */
    public abstract val code: ErrorCode

    public class Unreachable(message: String, cause: Throwable? = null) :
        MeshException(message, cause) {
        override val code: ErrorCode get() = ErrorCode.PEER_UNREACHABLE
    }

    /**
     * The revoked flag is carried alongside the message, and the code is PEER_NOT_PAIRED whether
     * or not it is set.
     */
    public class NotPaired(public val revoked: Boolean, message: String) :
        MeshException(message) {
        override val code: ErrorCode get() = ErrorCode.PEER_NOT_PAIRED
    }

    /**
     * Both device ids are kept as properties, and the message is built from their value fields,
     * naming the device reached and the one expected.
     */
    public class UnexpectedPeer(
        public val expected: DeviceId,
        public val actual: DeviceId,
    ) : MeshException("connected to device ${actual.value} instead of ${expected.value}") {
        override val code: ErrorCode get() = ErrorCode.PEER_UNREACHABLE
    }

    public class Tls(message: String, cause: Throwable? = null) :
        MeshException("TLS error: $message", cause) {
        override val code: ErrorCode get() = ErrorCode.PEER_UNREACHABLE
    }

    /** The connection was closed. */
    public class Closed(message: String = "connection closed") : MeshException(message) {
        override val code: ErrorCode get() = ErrorCode.PEER_UNREACHABLE
    }

    public class Timeout(message: String) : MeshException(message) {
        override val code: ErrorCode get() = ErrorCode.TIMEOUT
    }

    public class ProtocolViolation(public val detail: String) :
        MeshException("protocol error: $detail") {
        override val code: ErrorCode get() = ErrorCode.PROTOCOL_ERROR
    }

    /**
     * Here length is a Long while max is an Int, so a declared length beyond the Int range can
     * still be reported unchanged.
     */
    public class FrameTooLarge(public val length: Long, public val max: Int) :
        MeshException("frame of $length bytes exceeds the $max-byte limit") {
        override val code: ErrorCode get() = ErrorCode.PROTOCOL_ERROR
    }

    /** The peer reported an error; its code is taken over as this exception's code. */
    public class Remote(
        public val remoteCode: ErrorCode,
        public val remoteMessage: String,
    ) : MeshException("the peer reported ${remoteCode.wire}: $remoteMessage") {
        /**
         * If the peer sends TIMEOUT, for example, code returns TIMEOUT, so callers react as if the
         * timeout had happened locally.
         */
        override val code: ErrorCode get() = remoteCode
    }

    public class Cancelled(message: String) : MeshException(message) {
        override val code: ErrorCode get() = ErrorCode.CANCELLED
    }

    /**
     * The task was lost, so the peer's outcome is unknown.
     * [accepted] tells whether the task had been accepted.
     */
    public class TaskLost(
        public val accepted: Boolean,
        message: String,
        cause: Throwable? = null,
    ) : MeshException(message, cause) {
        override val code: ErrorCode get() = ErrorCode.PEER_UNREACHABLE
    }
}
