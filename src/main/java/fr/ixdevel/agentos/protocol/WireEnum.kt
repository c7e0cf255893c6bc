package fr.ixdevel.agentos.protocol

/**
 * A value that crosses the wire as text, and the text it takes there.
 *
 * The Kotlin name of an enum constant and the text that travels are not the same thing: on the
 * wire [TaskStatus] AWAITING_APPROVAL is `awaiting_approval`.
 */
internal interface WireEnum {
    /**
     * This is the text sent and read on the wire; renaming the Kotlin constant does not change it.
     */
    val wire: String
}
