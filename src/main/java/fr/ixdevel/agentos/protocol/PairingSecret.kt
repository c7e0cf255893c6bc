package fr.ixdevel.agentos.protocol

/**
 * The secret of a pairing invite. It is kept as a private copy, handed out only by [copyBytes],
 * and never printed.
 */
class PairingSecret(bytes: ByteArray) {
    private val bytes = bytes.clone()

    /** How many bytes the secret holds. */
    val size: Int get() = bytes.size

    /** A copy of the secret, for the caller to wipe after use. */
    fun copyBytes(): ByteArray = bytes.clone()

    /** Names no byte of the secret. */
    override fun toString(): String = "PairingSecret(<redacted>)"
}
