package fr.ixdevel.agentos.protocol

/** A text that is not an address of the mesh. */
class InvalidAddressException(message: String) : IllegalArgumentException(message)
