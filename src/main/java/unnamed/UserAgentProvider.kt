/*
 * Keeps a stored device user agent current. refreshIfNeeded launches at most one background
 * refresh at a time on an IO scope whose supervisor job keeps one failed child from cancelling the
 * others, using the fetching flag as the guard. fetchUserAgent reads the default agent on the main
 * thread through userAgentLambda, with a 2-second limit. It stores a non-empty result with its
 * fetch time; in every other case it returns the caller's cached value.
 */
package unnamed

import android.content.Context

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

// ==================== User Agent ====================

internal object UserAgentProvider {
    @Volatile
    internal var userAgentLambda: MainDispatchUserAgentLambda = MainDispatchUserAgentLambda()

    @Volatile
    internal var scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Set by refreshIfNeeded and cleared only in fetchUserAgent's finally block; while it is true,
     * refreshIfNeeded launches nothing.
     */
    internal val fetching = AtomicBoolean(false)

    /**
     * Starts a background refresh of the stored user agent unless one is already running; the
     * refresher skips the fetch while the stored agent is within its refresh window.
     */
    fun refreshIfNeeded(context: Context) {
        // Only one of several concurrent callers wins the false-to-true swap and launches.
        if (fetching.compareAndSet(false, true)) {
            scope.launch { UserAgentRefresher(context).refresh() }
        }
    }

    suspend fun fetchUserAgent(
        context: Context,
        cachedUserAgent: String?,
    ): String? {
        return try {
            // Past 2000 ms this throws TimeoutCancellationException, which is caught before the
            // broader CancellationException branch.
            val ua = withTimeout(2_000L) { userAgentLambda(context) }
            when {
                ua == null ->
                    VelocityLogger.debug(
                        "UserAgentProvider",
                        "WebSettings.getDefaultUserAgent returned null; using cached value if any",
                    )

                ua.isEmpty() ->
                    VelocityLogger.debug(
                        "UserAgentProvider",
                        "WebSettings.getDefaultUserAgent returned an empty string; using cached value if any",
                    )

                else -> {
                    // Only non-empty agents are saved, with the fetch time in epoch milliseconds;
                    // a null or empty result falls through to cachedUserAgent.
                    PreferenceStore.putString("velocity_user_agent", ua)
                    PreferenceStore.putLong(System.currentTimeMillis(), "velocity_user_agent_fetched_at_ms")
                    return ua
                }
            }
            cachedUserAgent
        } catch (e: TimeoutCancellationException) {
            VelocityLogger.debug(
                "UserAgentProvider",
                "User Agent fetch timed out (>2000ms) \u2014 main thread may be busy; using cached value if any",
            )
            cachedUserAgent
        } catch (e: CancellationException) {
            // A cancelled caller is passed on; any other cancellation falls back to the cache.
            currentCoroutineContext().ensureActive()
            VelocityLogger.debug("UserAgentProvider", "User Agent fetch cancelled; using cached value if any")
            cachedUserAgent
        } catch (e: Throwable) {
            VelocityLogger.debug(
                "UserAgentProvider",
                "WebSettings.getDefaultUserAgent threw ${e::class.java.simpleName}; falling back to cached value if any",
            )
            cachedUserAgent
        } finally {
            // Runs on every exit, including the early return and a rethrown cancellation, so a
            // later refresh can start.
            fetching.set(false)
        }
    }
}
