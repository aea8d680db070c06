/*
 * Walks a priority list of network names and returns the first ad that loads from that network's
 * payload. Each name with a payload is tried on one of two paths: a registry entry that is a
 * VlcBidder parses the payload with AdPayloadParser, and any other network needs an initialized
 * flag plus a pending AdapterConfig, from which an adapter is built by reflection. Every attempt's
 * result goes through checkNativeTemplate, and a success is reported and turned into AdLoaded by
 * buildLoadedResult. Failures are reported as network-load-failed events and the loop moves on.
 * When no network loads, an AdFailed is returned.
 */
package io.meltavan.sdk.mediation

import android.content.Context
import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight
import io.meltavan.sdk.models.AdapterConfig
import io.meltavan.sdk.models.MeltaVanError
import unnamed.AdEventFactory
import unnamed.AdPayloadParser
import unnamed.ConcurrentRegistry
import unnamed.EventReporter
import unnamed.EventType
import unnamed.LoadConfig
import unnamed.MediationManager
import unnamed.NativeAdExtended
import unnamed.SdkException
import unnamed.VelocityLogger
import unnamed.VlcBidder

/**
 * Represents a waterfall ad request with per-provider ad payloads.
 *
 * A waterfall tries each network in priority order, loading from its ad payload;
 * networks without a payload are skipped.
 */
class WaterfallAdRequest(

    /**
     * List of ad provider names in priority order (highest priority first).
     */
    val waterfallOrder: List<String>,

    /**
     * Map of provider names to their ad payloads.
     */
    val adPayloads: Map<String, String>
) {


    /**
     * Load an ad using the waterfall strategy.
     * Tries each network sequentially until one succeeds.
     *
     * @param context The application context
     * @return AdResult indicating success or failure
     */
    fun loadWaterfall(context: Context, loadConfig: LoadConfig): AdResult {
        // The whole waterfall runs on the caller's thread, and the call returns only once one
        // network has loaded or all have been tried.
        return loadWaterfallInternal(context, loadConfig)
    }

    private fun loadWaterfallInternal(context: Context, loadConfig: LoadConfig): AdResult {
        VelocityLogger.debug(message = "Starting waterfall with ${waterfallOrder.size} networks: ${waterfallOrder.joinToString(", ")}")

        // Start of the whole waterfall; buildLoadedResult uses it for the total load time it logs,
        // and the exhaustion message uses it too.
        val startTime = System.currentTimeMillis()
        // Only the first SdkException error is kept, so a later rejection never replaces it; it
        // supplies the message and error of the final AdFailed.
        var firstReject: MeltaVanError? = null

        // The first success returns at once, so lower-priority networks are never tried. Example:
        // for order [A, B, C] with payloads only for B and C, A is skipped, B is tried, and C runs
        // only if B fails.
        for ((index, networkName) in waterfallOrder.withIndex()) {
            VelocityLogger.debug(message = "[$index] Trying $networkName...")
            val payload = adPayloads[networkName]

            // A network with no payload is skipped without reporting any event.
            if (payload == null) {
                VelocityLogger.debug(message = "[$index] No ad payload for $networkName, skipping")
                continue
            }

            // Per-attempt start, used for the latency in that network's success or failure event.
            val attemptStartTime = System.currentTimeMillis()
            // This check comes before the initialized-flag check, so a VlcBidder needs neither an
            // initialized flag nor a pending adapter config.
            if (ConcurrentRegistry.registry[networkName] is VlcBidder) {
                val vlcBidParser = AdPayloadParser()
                try {
                    // Events on this path carry the fixed name "vlcBidder", not networkName.
                    EventReporter.report(AdEventFactory.createLoadEvent(EventType.NetworkLoadRequest, loadConfig, "vlcBidder"))
                    // checkNativeTemplate can turn a successful parse into a Failure when template
                    // heights were requested.
                    val result = checkNativeTemplate(vlcBidParser.parseAdPayload(context, payload), loadConfig)
                    when (result) {
                        is AdPayloadResult.Success -> {
                            return buildLoadedResult(index, networkName, "vlcBidder", result.ad, loadConfig, startTime, attemptStartTime)
                        }
                        is AdPayloadResult.Failure -> {
                            VelocityLogger.debug(message = "[$index] $networkName failed: ${result.error}")
                            EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, "vlcBidder", System.currentTimeMillis() - attemptStartTime, null, result.error))
                            continue
                        }
                    }
                } catch (e: SdkException) {
                    // Only this catch records firstReject; Failure results and other exceptions
                    // never change the final error.
                    VelocityLogger.debug(message = "[$index] $networkName rejected: ${e.error.code} ${e.error.message}")
                    EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, "vlcBidder", System.currentTimeMillis() - attemptStartTime, e.error.code, e.error.message))
                    if (firstReject == null) firstReject = e.error
                    continue
                } catch (e: Exception) {
                    VelocityLogger.error(message = "[$index] $networkName (internal) exception: ${e.message}", code = 17, throwable = e)
                    EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, "vlcBidder", System.currentTimeMillis() - attemptStartTime, null, e.message))
                    continue
                }
            } else if (MediationManager.initializedFlags[networkName] != true) {
                VelocityLogger.debug(message = "[$index] $networkName not initialized, skipping")
                continue
            } else {
                val config = MediationManager.pendingAdapters[networkName]
                if (config == null) {
                    VelocityLogger.debug(message = "[$index] No config for $networkName, skipping")
                    continue
                }

                // A new adapter is built for every attempt; a null result means the class was
                // missing or could not be instantiated, and it was already logged.
                val adapter = createAdapterInstance(config, context)
                if (adapter == null) {
                    VelocityLogger.debug(message = "[$index] Failed to create adapter for $networkName")
                    continue
                }

                try {
                    EventReporter.report(AdEventFactory.createLoadEvent(EventType.NetworkLoadRequest, loadConfig, adapter.adapterName))
                    // buildLoadedResult also runs inside this try, so any exception it throws is
                    // handled by the catch below.
                    val result = checkNativeTemplate(adapter.loadNativeAdFromPayload(context, payload), loadConfig)
                    when (result) {
                        is AdPayloadResult.Success -> {
                            return buildLoadedResult(index, networkName, adapter.adapterName, result.ad, loadConfig, startTime, attemptStartTime)
                        }
                        is AdPayloadResult.Failure -> {
                            VelocityLogger.debug(message = "[$index] $networkName failed: ${result.error}")
                            EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, adapter.adapterName, System.currentTimeMillis() - attemptStartTime, null, result.error))
                            // A failed adapter is destroyed before the next network is tried.
                            adapter.destroy()
                            continue
                        }
                    }
                } catch (e: Exception) {
                    VelocityLogger.error(message = "[$index] $networkName exception: ${e.message}", code = 17, throwable = e)
                    EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, adapter.adapterName, System.currentTimeMillis() - attemptStartTime, null, e.message))
                    adapter.destroy()
                    continue
                }
            }
        }

        val totalTime = System.currentTimeMillis() - startTime
        VelocityLogger.debug(message = "Waterfall exhausted in ${totalTime}ms - all ${waterfallOrder.size} networks failed")

        // When no SdkException occurred, for example because no network had a payload, the default
        // message is used with a null error.
        val message = firstReject?.message ?: "No ad could be loaded for this request."
        return AdResult.AdFailed(message, firstReject)
    }

    /**
     * Reports a successful network load and builds the loaded result.
     */
    private fun buildLoadedResult(
        index: Int,
        networkName: String,
        adapterName: String,
        ad: Any?,
        loadConfig: LoadConfig,
        startTime: Long,
        attemptStartTime: Long
    ): AdResult {
        val loadTime = System.currentTimeMillis() - startTime
        VelocityLogger.debug(message = "[$index] $networkName loaded successfully in ${loadTime}ms")
        // If the ad is not a NativeAdExtended, this cast throws, and the caller's catch treats the
        // attempt as a failed network.
        val nativeAd = ad as NativeAdExtended
        val adTemplateId = nativeAd.adTemplateId
        val adAgentType = nativeAd.agentType
        // The merged config carries the template id and agent type into both the success event and
        // the returned AdLoaded.
        val networkLoadConfig = loadConfig.mergeLoadResult(LoadConfig.LoadResult(adTemplateId = adTemplateId, agentType = adAgentType))
        EventReporter.report(AdEventFactory.networkLoadSuccessEvent(networkLoadConfig, adapterName, System.currentTimeMillis() - attemptStartTime, null))
        // The allowed heights come from the request config, while the mismatch event uses the
        // merged config.
        validateTemplateSize(loadConfig.adViewHeights, nativeAd.adTemplateId, networkLoadConfig, adapterName)
        return AdResult.AdLoaded(nativeAd, adapterName, networkLoadConfig)
    }

    /**
     * Create an adapter instance from adapter configuration.
     */
    private fun createAdapterInstance(config: AdapterConfig, context: Context): MediationAdapter<*>? {
        val requestedClassName = config.className

        // Verify adapter class exists in APK
        val verifiedClassName = try {
            // This lookup goes through the context's class loader; the instantiation step below
            // resolves the name again with Class.forName.
            context.classLoader.loadClass(requestedClassName)
            requestedClassName
        } catch (e: ClassNotFoundException) {
            null
        }
        if (verifiedClassName == null) {
            VelocityLogger.error(message = "Adapter class not found in APK: $requestedClassName", code = 18)
            return null
        }

        return try {
            val adapterClass = Class.forName(verifiedClassName)
            val constructor = adapterClass.getDeclaredConstructor()
            // A no-argument constructor is required; without one, the NoSuchMethodException
            // reaches the generic catch and is logged with code 21.
            constructor.newInstance() as MediationAdapter<*>
        } catch (e: ClassNotFoundException) {
            VelocityLogger.error(message = "Adapter class not found: $verifiedClassName", code = 19, throwable = e)
            null
        } catch (e: ClassCastException) {
            VelocityLogger.error(message = "Class is not a MediationAdapter: $verifiedClassName", code = 20, throwable = e)
            null
        } catch (e: Exception) {
            VelocityLogger.error(message = "Failed to instantiate adapter: $verifiedClassName", code = 21, throwable = e)
            null
        }
    }

    /**
     * When the request set [LoadConfig.adViewHeights], a loaded ad must be a [NativeAdExtended]
     * with an adTemplateId; otherwise the network load fails.
     */
    private fun checkNativeTemplate(result: AdPayloadResult<*>, loadConfig: LoadConfig): AdPayloadResult<*> {
        // The check runs only for a Success when heights were requested; Failure results and
        // requests without heights pass through unchanged.
        if (result is AdPayloadResult.Success && loadConfig.adViewHeights != null) {
            val adToCheck = result.ad as? NativeAdExtended
            // A null ad, an ad that is not a NativeAdExtended, and one with no adTemplateId all
            // fail here.
            if (adToCheck?.adTemplateId == null) {
                val errorMsg = "Native ad view creative is missing adTemplateId"
                VelocityLogger.error(message = errorMsg, code = 162)
                return AdPayloadResult.Failure(errorMsg)
            }
        }
        return result
    }

    private fun validateTemplateSize(
        adViewHeights: List<VelocityNativeAdViewHeight>?,
        adTemplateId: String?,
        networkLoadConfig: LoadConfig,
        networkName: String
    ) {
        // A template id that maps to no height family ends the check with nothing reported.
        val sizeEnum = VelocityNativeAdViewHeight.forTemplateFamily(adTemplateId) ?: return
        // No event is sent when no heights were requested or the ad's height is among them.
        if (adViewHeights == null || adViewHeights.contains(sizeEnum)) return

        val reportEvent = AdEventFactory.createLoadEvent(EventType.LoadSizeTemplateMismatch, networkLoadConfig, networkName)
        // createLoadEvent can return null for some formats; the mismatch is then only logged.
        if (reportEvent == null) {
            VelocityLogger.debug(message = "Size template mismatch event skipped for format ${networkLoadConfig.adFormat}")
            return
        }
        EventReporter.report(reportEvent)
    }

    companion object
}
