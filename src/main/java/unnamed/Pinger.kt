/*
 * Fires a click-tracking ping for each non-blank URL. Each ping runs in its own coroutine on a
 * shared scope, and pingUrls neither waits for the pings nor returns their results.
 */
package unnamed

import kotlinx.coroutines.launch

object Pinger {
    data class PingOutcome(val code: Int, val isSuccess: Boolean)

    private val scope = CoroutineScopeHolder()

    fun pingUrls(
        urls: List<String>,
        loadConfig: LoadConfig,
        networkName: String,
    ) {
        urls.filter { it.isNotBlank() }.forEach { url ->
            scope.getOrCreateScope().launch {
                ClickTrackingPing(
                    url = url,
                    loadConfig = loadConfig,
                    networkName = networkName,
                ).ping()
            }
        }
    }
}
