package unnamed

import android.content.Context
import io.meltavan.sdk.mediation.MediationAdapter
import io.meltavan.sdk.models.AdapterConfig
import io.meltavan.sdk.models.MediationConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Manages mediation adapters and bidding token collection
 */
object MediationManager {
    
    /**
     * While null or disabled, collectBiddingTokens returns an empty map; initializeAll takes its
     * own config and does not set this one.
     */
    internal var config: MediationConfig? = null

    // Timeout for token collection (milliseconds)
    internal var timeoutMs: Long = 200L

    // Track initialization state of adapters
    internal val pendingAdapters = ConcurrentHashMap<String, AdapterConfig>()
    /**
     * Keys appear here and in adapterInstances only after a successful initialize; a failed
     * adapter leaves no entry in either.
     */
    internal val initializedFlags = ConcurrentHashMap<String, Boolean>() // adapter key
    // Track instantiated adapters (keyed by adapter key)
    internal val adapterInstances = ConcurrentHashMap<String, MediationAdapter<*>>()


    /**
     * Create and initialize a single adapter, caching it when initialization succeeds
     */
    internal suspend fun initializeAdapter(context: Context, adapterConfig: AdapterConfig) {
        // Catching here keeps one adapter's failure from cancelling its siblings inside
        // initializeAll's coroutineScope.
        try {
            VelocityLogger.info("Initializing ${adapterConfig.key}...")

            //Create adapter instance
            val adapterResult = this.createAdapter(context, adapterConfig.className)

            when (adapterResult) {
                is AdapterResult.Success -> {
                    // Adapter created successfully
                    val adapter = adapterResult.adapter

                    // Suspends until the adapter calls back; the error argument is ignored and
                    // only success decides the outcome.
                    val isInitialized = suspendCancellableCoroutine<Boolean> { continuation ->
                        adapter.initialize(context, adapterConfig.initParams) { success, error ->
                            if (success) {
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                        }
                    }

                    // Caching only on success means token collection never sees an adapter whose
                    // initialize reported failure.
                    if (isInitialized) {
                        // Mark as initialized
                        initializedFlags[adapterConfig.key] = true
                        // Cache adapter instance for token collection
                        adapterInstances[adapterConfig.key] = adapter
                        VelocityLogger.info("${adapterConfig.key} initialized and cached")
                    } else {
                        VelocityLogger.info("${adapterConfig.key} initialization failed")
                    }
                }
                is AdapterResult.Failure -> {
                    // Adapter instantiation failed - already logged in createAdapter
                }

                is AdapterResult.Unavailable -> {
                    VelocityLogger.log(
                        message = "Failed to create adapter '${adapterConfig.key}' (class: ${adapterConfig.className})",
                        throwable = null,
                        level = LogLevel.ERROR,
                        category = LogCategory.ADAPTER
                    )
                }
            }
        } catch (e: Exception) {
            VelocityLogger.error("Error initializing ${adapterConfig.key}", e)
        }
    }

    /**
     * Initialize all configured adapters in parallel. Sets config and timeoutMs, so token
     * collection sees the new config; a null config disables mediation.
     */
    internal suspend fun initializeAll(config: MediationConfig?, context: Context) = coroutineScope {
        InitSdkCoroutine(config, context).invoke(this)
    }

    // Built-in adapter registry
    private val builtInAdapters: Map<String, () -> MediationAdapter<*>> = mapOf(
        // Additional built-in adapters can be registered here
    )

    /**
     * Adapter creation result
     */
    private sealed class AdapterResult {
        data class Success(val adapter: MediationAdapter<*>) : AdapterResult()
        object Failure : AdapterResult()
        object Unavailable : AdapterResult()
    }

    /**
     * Create adapter instance
     * Uses built-in registry first, then falls back to reflection
     */
    private fun createAdapter(context: Context, className: String): AdapterResult {
        // Check if it's a built-in adapter (fast path)
        builtInAdapters[className]?.let { factory ->
            return try {
                AdapterResult.Success(factory())
            } catch (e: Exception) {
                VelocityLogger.error("Failed to instantiate built-in adapter: $className", e)
                AdapterResult.Failure
            }
        }

        // Resolve the class through the app's class loader
        val fullClassName = try {
            // builtInAdapters is empty, so every className comes through this lookup; only
            // ClassNotFoundException is turned into null.
            context.classLoader.loadClass(className)
            className
        } catch (e: ClassNotFoundException) {
            null
        }

        if (fullClassName == null) {
            VelocityLogger.log(
                message = "Failed to resolve full class name for adapter: $className",
                throwable = null,
                level = LogLevel.ERROR,
                category = LogCategory.ADAPTER
            )
            return AdapterResult.Failure
        }

        // Use reflection to instantiate custom adapter
        return try {
            // Class.forName uses this class's own loader, not context.classLoader; the adapter
            // needs a no-argument constructor, and a wrong type fails the cast into Failure.
            val clazz = Class.forName(fullClassName)
            val constructor = clazz.getDeclaredConstructor()
            val adapter = constructor.newInstance() as MediationAdapter<*>

            AdapterResult.Success(adapter)
        } catch (e: Exception) {
            VelocityLogger.error("Failed to instantiate adapter: $fullClassName", e)
            AdapterResult.Failure
        }
    }

    /**
     * Collect bidding tokens from all initialized adapters in parallel
     *
     * @return Map of adapter key to bidding token
     */
    suspend fun collectBiddingTokens(context: Context, params: Map<String, String> = emptyMap()): Map<String, String> {
        // Return empty if mediation not enabled
        val currentConfig = config
        if (currentConfig == null || !currentConfig.enabled) {
            VelocityLogger.info("Token collection skipped - mediation not enabled")
            return emptyMap()
        }

        // toMap snapshots both maps, so adapters initialized during this collection only take part
        // in later calls; timeoutMs is read once here.
        return coroutineScope {
            // Create token collector with current adapter instances
            val tokenCollector = TokenCollector(
                cachedAdapters = adapterInstances.toMap(),
                sdkInitialized = initializedFlags.toMap(),
                timeoutMillis = timeoutMs
            )

            // Collect tokens
            BiddingTokenCollector(tokenCollector, context, params).collect()
        }
    }
}
