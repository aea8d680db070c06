package unnamed

import kotlinx.coroutines.CoroutineScope

/**
 * Launch-time housekeeping for the sponsored-agent cache: resolves the configured max age and
 * runs the sweep. Best-effort: any error is logged and swallowed.
 */
object SponsoredAgentCacheSweep {

    /** Resolve the max-age limit (a negative value falls back to the default) then delegate to the sweeper. Never throws. */
    internal suspend fun sweep(scope: CoroutineScope) {
        try {
            // -1 marks an unset key; any negative value falls back to 7 days, while 0 is passed
            // through as a valid age.
            val maxAgeDays =
                RemoteConfig.getLong(-1L, "sponsoredAgentCacheMaxAgeDays")
                    .takeIf { it >= 0 }
                    ?: 7L
            SponsoredAgentCacheSweeper.sweepCacheIfDue(maxAgeDays)
        } catch (t: Throwable) {
            VelocityLogger.info("", "Sponsored-agent cache sweep skipped: " + t.message)
        }
    }
}
