package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.DeviceId

/** Where this device's identity stands. */
sealed class IdentityState {
    /** The identity has not been read yet. */
    data object Loading : IdentityState()
    /**
     * Final: load() returns at once after this state is published.
     */
    data class Ready(val deviceId: DeviceId) : IdentityState()
    /** The identity could not be read. [detail] is the local error, for the screen. */
    data class Unavailable(val detail: String) : IdentityState()
}
