/*
 * Checks whether the cached user agent is still fresh under a remotely configured interval in
 * hours. If it is not, the refresher asks UserAgentProvider to fetch it again from the application
 * context.
 */
package unnamed

import android.content.Context

internal class UserAgentRefresher(
    private val context: Context
) {
    suspend fun refresh() {
        val appContext = context.applicationContext
        if (context !== appContext) {
            SdkLogger.instance.debug("UserAgentProvider", "resolveUserAgent: substituting applicationContext to avoid Activity leak")
        }
        val refreshIntervalHours = RemoteConfig.getLong(168L, "userAgentRefreshHours")
        val cached = PreferenceStore.getString("velocity_user_agent")
        // Missing preferences or a missing timestamp both give 0.
        val fetchedAtMs = PreferenceStore.preferences?.getLong("velocity_user_agent_fetched_at_ms", 0L) ?: 0L

        // A fresh, non-empty cache clears the fetching flag and returns. A stale, empty or missing
        // value falls through to fetchUserAgent, which gets the cached value.
        if (TimeWindows.isWithinHours(TimeWindows.instance, refreshIntervalHours, fetchedAtMs) && cached != null) {
            if (cached.isEmpty()) {
                // Empty cached value; fall through to re-fetch.
            } else {
                UserAgentProvider.fetching.set(false)
                return
            }
        }

        UserAgentProvider.fetchUserAgent(appContext, cached)
    }
}
