/*
 * Gathers bidding tokens from all of the collector's cached adapters at once on the IO dispatcher.
 * It then returns a map from network name to token and logs the count, the elapsed time and each
 * token's length.
 */
package unnamed

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class BiddingTokenCollector(private val collector: TokenCollector, private val context: Context, private val params: Map<String, Any>) {
    suspend fun collect(): Map<String, String> = coroutineScope {
        val startTime = System.currentTimeMillis()
        VelocityLogger.info("", "Collecting bidding tokens from ${collector.cachedAdapters.size} adapters with ${collector.timeoutMillis}ms timeout")

        // Each adapter gets its own async job. coroutineScope waits for every job, and an
        // exception in one cancels the others and is rethrown.
        val deferredResults = collector.cachedAdapters.map { (networkName, adapter) ->
            async(Dispatchers.IO) {
                collector.collectToken(networkName, adapter, context, params)
            }
        }

        // Null results are dropped, and a later pair with a duplicate network name replaces the
        // earlier one.
        val results = deferredResults.awaitAll().filterNotNull().toMap()

        val totalTime = System.currentTimeMillis() - startTime
        VelocityLogger.info("", "Collected ${results.size} tokens in ${totalTime}ms")

        if (results.isNotEmpty()) {
            VelocityLogger.info("", "Token summary:")
            for ((networkName, token) in results) {
                VelocityLogger.info("", "  - $networkName: ${token.length} chars")
            }
        }

        results
    }
}
