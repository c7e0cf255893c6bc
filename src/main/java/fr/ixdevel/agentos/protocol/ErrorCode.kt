package fr.ixdevel.agentos.protocol

/**
 * The code of an `error` message or of a task's error; [wire] is the constant name in lower case.
 */
public enum class ErrorCode(override val wire: String) : WireEnum {
    PEER_UNREACHABLE("peer_unreachable"),
    PEER_NOT_PAIRED("peer_not_paired"),
    TIMEOUT("timeout"),
    PROTOCOL_ERROR("protocol_error"),
    CANCELLED("cancelled"),
    APPROVAL_DENIED("approval_denied"),
    APPROVAL_EXPIRED("approval_expired"),
    PERMISSION_DENIED("permission_denied"),
    INVALID_PARAMS("invalid_params"),
    NOT_SUPPORTED("not_supported"),
    INTERNAL("internal"),
}
