package fr.ixdevel.agentos.protocol

/** A message that does not conform to the format it claims. */
class MalformedMessageException(message: String) : ProtocolFormatException(message)
