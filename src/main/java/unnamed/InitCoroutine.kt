package unnamed

/**
 * Records the first impression time on the tracker; later calls leave it unchanged.
 */
internal class InitCoroutine(private val owner: AdInteractionTracker) {
    suspend operator fun invoke() {
        // compareAndSet succeeds only while the value is still 0, so the first call's timestamp is
        // kept.
        owner.impressionTimeMs.compareAndSet(0L, System.currentTimeMillis())
    }
}
