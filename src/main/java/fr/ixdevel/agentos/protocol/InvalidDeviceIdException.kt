package fr.ixdevel.agentos.protocol

/** A text that is not a device id. */
class InvalidDeviceIdException(message: String) : IllegalArgumentException(message)
