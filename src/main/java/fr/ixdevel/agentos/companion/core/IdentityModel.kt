package fr.ixdevel.agentos.companion.core

/**
 * Announces whether the device identity can be read, reading it on a background thread.
 */
class IdentityModel(
    private val gateway: MeshGateway,
    private val executors: AppExecutors,
) {
    private val current = MutableObservable<IdentityState>(IdentityState.Loading)

    val state: Observable<IdentityState> get() = current

    private var loading = false

    /** Reads the identity once. A later call can replace an earlier failure. */
    fun load() {
        // Skips while a read is in flight or once Ready; after Unavailable, a new read starts.
        if (loading || current.value is IdentityState.Ready) return
        // The background read always publishes a final state on the main thread.
        loading = true
        executors.background.execute {
            val result = try {
                IdentityState.Ready(gateway.deviceId())
            } catch (e: Exception) {
                IdentityState.Unavailable(detailOf(e))
            }
            executors.main.execute {
                // Cleared before publishing so an observer of Unavailable can call load again.
                loading = false
                current.set(result)
            }
        }
    }
}
