package fr.ixdevel.agentos.companion.core

/**
 * The device identity could not be read or created.
 *
 * Deliberately neither [fr.ixdevel.agentos.protocol.MeshException] nor a pairing error.
 */
class IdentityUnavailableException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
