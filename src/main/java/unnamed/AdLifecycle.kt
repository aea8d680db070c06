package unnamed

/**
 * Lifecycle of one banner ad instance: IDLE → LOADING → LOADED (→ RENDERING), and DESTROYED from
 * any state. DESTROYED is final.
 *
 * Single reads and writes of [state] are volatile; a check-then-move that must be atomic is made
 * under `synchronized(this)` by the caller, as [BannerAdController] does.
 */
internal class AdLifecycle {

    enum class AdLifecycleState { IDLE, LOADING, LOADED, RENDERING, DESTROYED }

    @Volatile
    var state: AdLifecycleState = AdLifecycleState.IDLE

    /** The same value as [state], for readers. */
    val currentState: AdLifecycleState
        get() = state

    /**
     * Undoes a claim or a failed load by moving back to IDLE, so the instance can load again. A
     * destroyed instance stays DESTROYED.
     */
    fun reset() {
        synchronized(this) {
            if (state != AdLifecycleState.DESTROYED) state = AdLifecycleState.IDLE
        }
    }

    /** True while the instance holds a loaded ad: LOADED or RENDERING. */
    fun isActive(): Boolean {
        val current = state
        return current == AdLifecycleState.LOADED || current == AdLifecycleState.RENDERING
    }
}
