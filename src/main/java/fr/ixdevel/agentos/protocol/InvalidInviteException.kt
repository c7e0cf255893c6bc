package fr.ixdevel.agentos.protocol

/** An invite link that cannot be read, or that must not be used. */
class InvalidInviteException(message: String) : IllegalArgumentException(message)
