package fr.ixdevel.agentos.protocol

/** A frame the protocol forbids on the wire. */
open class ProtocolFormatException(message: String) : IllegalArgumentException(message)
