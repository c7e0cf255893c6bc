package fr.ixdevel.agentos.protocol

/** A certificate that cannot be read as X.509 up to its key. */
class InvalidCertificateException(message: String) : IllegalArgumentException(message)
