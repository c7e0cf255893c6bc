/*
 * Lets a caller follow one dispatch through connection, approval, acceptance and progress by
 * overriding only the callbacks it needs.
 */
package fr.ixdevel.agentos.protocol

/** Observes the lifecycle of one dispatch. Every callback does nothing by default. */
interface TaskObserver {
    /** Called once the connection is established. */
    fun onConnected(address: MeshAddress, computer: PeerHello) {}

    /** Called while the task waits for approval. */
    fun onAwaitingApproval(message: String) {}

    /** Called when the computer accepts the task. */
    fun onAccepted() {}

    /** Called for each progress line, in order. */
    fun onProgress(line: String) {}

    companion object {
        /**
         * A shared observer that ignores every event, for callers with nothing to observe.
         */
        val NONE: TaskObserver = object : TaskObserver {}
    }
}
