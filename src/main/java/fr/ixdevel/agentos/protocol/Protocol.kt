package fr.ixdevel.agentos.protocol

/** Protocol identifiers and limits shared by both ends of the wire. */
object Protocol {
    /** The protocol version. */
    const val VERSION = 1L

    /** The version of this library. */
    const val LIBRARY_VERSION = "0.1.0"

    /** The default TCP port a mesh node listens on. */
    const val DEFAULT_MESH_PORT = 7701

    /** The upper bound a declared frame length must respect. */
    const val MAX_FRAME_LEN = 16 * 1024 * 1024

    /** The UTF-8 byte bound on a task's `idempotency_key`. */
    const val MAX_IDEMPOTENCY_KEY_LEN = 128

    /** The UTF-8 byte bound on a free-text field. */
    const val MAX_TEXT_LEN = 256

    /** The upper bound on a task's `params`. */
    const val MAX_TASK_PARAMS_BYTES = 64 * 1024

    /** The TLS server name certificates are pinned under. */
    const val TLS_SERVER_NAME = "agentos.invalid"
}
