/*
 * Resets the shared MediationManager state, then, if a config is present and enabled, sets the
 * token timeout, queues each adapter whose network is not already in ConcurrentRegistry, and runs
 * AdapterInitLambda for every queued adapter concurrently on the IO dispatcher. The call suspends
 * until all of them finish, so callers see the final state once it returns.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.models.MediationConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Applies the mediation config and initializes the SDKs of the configured adapters in parallel.
 */
internal class InitSdkCoroutine(private val config: MediationConfig?, private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Clearing happens before the config checks, so a null or disabled config leaves the
        // adapter maps empty rather than holding entries from an earlier call.
        MediationManager.config = config
        MediationManager.pendingAdapters.clear()
        MediationManager.initializedFlags.clear()
        MediationManager.adapterInstances.clear()

        if (config == null) {
            VelocityLogger.info(TAG, "Mediation disabled - no config provided")
            return
        }

        if (!config.enabled) {
            VelocityLogger.info(TAG, "Mediation disabled in config")
            return
        }

        // Configure token collection timeout from config
        MediationManager.timeoutMs = config.tokenTimeoutMs
        VelocityLogger.info(TAG, "Token collection timeout: ${MediationManager.timeoutMs}ms")

        // Skip adapters whose network is already registered
        config.adapters.forEach { adapterConfig ->
            val networkName = adapterConfig.key
            if (!ConcurrentRegistry.registry.containsKey(networkName)) {
                // Entries are keyed by adapter key, so two configs with the same key keep only the
                // later one.
                MediationManager.pendingAdapters[adapterConfig.key] = adapterConfig
            }
        }

        VelocityLogger.info(TAG, "Mediation configured with ${MediationManager.pendingAdapters.size} adapters")
        val adapterDetails = MediationManager.pendingAdapters.values.map {
            "${it.key}(priority=${it.priority})"
        }
        VelocityLogger.info(TAG, "Adapter details: $adapterDetails")

        // Initialize SDKs for all adapters in parallel
        VelocityLogger.info(TAG, "Starting parallel SDK initialization for ${MediationManager.pendingAdapters.size} adapters")
        val startTime = System.currentTimeMillis()

        // awaitAll waits for every adapter and rethrows the first failure; the elapsed time below
        // follows the slowest adapter, e.g. adapters taking 200 ms and 450 ms report about 450 ms.
        MediationManager.pendingAdapters.values
            .map { adapterConfig ->
                scope.async(Dispatchers.IO) {
                    AdapterInitLambda(context, adapterConfig).invoke()
                }
            }
            .awaitAll()

        val elapsedMs = System.currentTimeMillis() - startTime
        VelocityLogger.info(TAG, "SDK initialization complete in ${elapsedMs}ms. Initialized: ${MediationManager.initializedFlags.keys.joinToString(", ")}")

    }

    companion object {
        private const val TAG = ""
    }
}
