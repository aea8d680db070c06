/*
 * Decides whether the sponsored-agent cache is old enough to clear and, if so, starts the clear
 * through SponsoredAgentSession. The last sweep time lives in preferences and is rewritten only on
 * first sight, after the clock went backwards, or when a sweep reports success, so a failed sweep
 * retries later.
 */
package unnamed

import java.util.concurrent.TimeUnit

internal object SponsoredAgentCacheSweeper {

    private val clock: () -> Long = System::currentTimeMillis

    // Starts the cache sweep with a completion callback; returns whether it could start.
    private val startSweep: ((Boolean) -> Unit) -> Boolean = { SponsoredAgentSession.clearSession(it) }

    fun sweepCacheIfDue(olderThanDays: Long): Boolean {
        if (olderThanDays <= 0L) return false

        val now = clock()
        val lastSweepAt = PreferenceStore.preferences?.getLong(KEY_SWEPT_AT_MS, SWEPT_AT_UNSET) ?: SWEPT_AT_UNSET

        // With no stored time, or one later than now, the interval restarts from now and no sweep
        // happens this call.
        if (lastSweepAt == SWEPT_AT_UNSET || now < lastSweepAt) {
            PreferenceStore.putLong(now, KEY_SWEPT_AT_MS)
            return false
        }

        // With olderThanDays = 7, a sweep is due only once 604,800,000 ms have passed since the
        // stored time.
        if (now - lastSweepAt < TimeUnit.DAYS.toMillis(olderThanDays)) return false

        if (TimingCounters.fullscreenSlot.get() != 0L) {
            VelocityLogger.info(TAG, "Sponsored-agent cache sweep due but a fullscreen is presenting; retrying next init")
            return false
        }

        if (!startSweep(::onSweepFinished)) {
            VelocityLogger.info(TAG, "Sponsored-agent cache sweep due but could not start; retrying next init")
            return false
        }

        // Cached warm-up state is dropped as soon as the sweep starts, and again when it succeeds.
        PageWarmer.currentSession?.let { PageWarmer.finish(it, "cancelled") }
        PageWarmer.warmedPages.clear()
        PageWarmer.lastPathWarmTimes.clear()
        VelocityLogger.info(TAG, "Sweeping the sponsored-agent cache (older than $olderThanDays days)")
        return true
    }

    private fun onSweepFinished(success: Boolean) {
        if (success) {
            PreferenceStore.putLong(clock(), KEY_SWEPT_AT_MS)

            PageWarmer.warmedPages.clear()
            PageWarmer.lastPathWarmTimes.clear()
        }
        VelocityLogger.info(TAG, "Sponsored-agent cache sweep finished: success=$success")
    }

    private const val TAG = "SponsoredAgentCacheSweeper"
    private const val KEY_SWEPT_AT_MS = "sponsored_agent_cache_swept_at_ms"
    private const val SWEPT_AT_UNSET = -1L
}
