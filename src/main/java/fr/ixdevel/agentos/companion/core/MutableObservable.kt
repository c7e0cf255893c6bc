package fr.ixdevel.agentos.companion.core

/** The writable half; the screen only ever holds the [Observable]. */
class MutableObservable<T>(initial: T) : Observable<T>(initial) {
    /**
     * The only writer; code given just the Observable cannot change the value.
     */
    fun set(next: T) = publish(next)
}
