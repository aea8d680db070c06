package unnamed

import android.content.Context
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.tools.GsonProvider
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Drives one load attempt for a fullscreen ad.
 *
 * The three stages, in order. Each can fail and end the attempt. A [CancellationException] from any
 * of them propagates rather than being turned into a failure outcome:
 *
 * 1. **Ad request** ([requestAuction]): calls [requestAd] with the request, bracketed by
 *    `AuctionRequest`/`AuctionSuccess`/`AuctionNoFill`/`AuctionFailed` events, and maps the result
 *    to a [PayloadResult] (success) or a failure [MeltaVanError] (see [LoadOutcome]).
 * 2. **Network adapter lookup** ([loadFullscreenAd]): [adapterFactory] looks up the winning
 *    network's adapter; a missing registration ends the attempt with a winning-network error.
 * 3. **Creative fetch** ([loadFullscreenAd]): the adapter's `loadAd` fetches the winning creative,
 *    bracketed by `NetworkLoadRequest`/`NetworkLoadSuccess`/`NetworkLoadFailed` events.
 *
 * When the creative fetch fails or is cancelled, the adapter's creative and video cache are
 * cleared before returning.
 */
class FullscreenAdLoader(
    private val requestAd: suspend (AdRequestBody) -> AdResult<AuctionResponse>,
    private val adapterFactory: (networkName: String) -> Adapter? = ::createAdapter,
) {

    /**
     * Runs all three stages of a fullscreen load attempt (see the class KDoc). Returns
     * [AdLoadResult.Success] with the winning network's [Adapter] on success, or
     * [AdLoadResult.Failure] with the error. Winning-network failures are rewrapped via
     * [toWinningLoadError]; auction-stage failures keep their raw code.
     */
    suspend fun loadFullscreenAd(context: Context, request: AdRequestBody, loadConfig: LoadConfig): AdLoadResult {
        val startTime = System.currentTimeMillis()

        // Auction-stage failures return their own code unchanged; only failures after a network
        // has won are rewrapped as 2009.
        val payloadResult = when (val outcome = requestAuction(request, loadConfig, startTime)) {
            is LoadOutcome.Failure ->
                return AdLoadResult.Failure(outcome.error, enrichedLoadConfig = outcome.enrichedLoadConfig)
            is LoadOutcome.Success -> outcome.result
        }
        // This shadows the loadConfig parameter with the merged config, so every event and result
        // from here on carries the auction's requestId and params.
        val (rawAdPayload, networkName, loadConfig) = payloadResult
        coroutineContext.ensureActive() // a cancelled load must not start fetching the creative

        val adapter = adapterFactory(networkName)
            ?: run {
                VelocityLogger.log("FullscreenAdLoader", "no adapter registered for network '$networkName'", 77)
                val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "No adapter registered for network '$networkName'.")
                // Latency is 0 because no creative fetch was started. Code 2007 is reported to
                // callers as INTERNAL_ERROR inside error 2009.
                EventReporter.report(AdEventFactory.networkLoadFailedEvent(loadConfig, networkName, 0, error.code, error.message))
                return AdLoadResult.Failure(toWinningLoadError(error), enrichedLoadConfig = loadConfig)
            }

        // The network timer restarts here, so NetworkLoad latencies exclude the auction time.
        val networkLoadStartTime = System.currentTimeMillis()
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.NetworkLoadRequest, loadConfig, networkName))
        // Catch order matters: CancellationException and AdLoadException must be matched before
        // the general Exception clause, or cancellation would be reported as a failed load.
        try {
            (adapter as VlcFullscreenBidder).loadAd(context, rawAdPayload, loadConfig)
        } catch (e: CancellationException) {
            // A CancellationException is not a load failure — rethrow so cancellation propagates, without reporting networkLoadFailed.
            val bidder = adapter as VlcFullscreenBidder
            // The partly loaded creative and video cache are dropped even on cancellation, so the
            // adapter is never left half-filled.
            bidder.fullscreenAd = null
            bidder.videoCache = null
            throw e
        } catch (e: SdkException) {
            val bidder = adapter as VlcFullscreenBidder
            // The video cache is read before it is cleared so the failure event can still carry
            // its ad info.
            val adapterVideoCache = bidder.videoCache
            bidder.fullscreenAd = null
            bidder.videoCache = null
            val elapsed = System.currentTimeMillis() - networkLoadStartTime
            EventReporter.report(
                AdEventFactory.createLoadEvent(EventType.NetworkLoadFailed, loadConfig, networkName, elapsed, e.error.code, e.error.message, extraData = AdEventFactory.fromAdInfo(adapterVideoCache)),
            )
            // Re-wrap the winning network's load failure as a winning-network error.
            return AdLoadResult.Failure(toWinningLoadError(e.error), enrichedLoadConfig = loadConfig)
        } catch (e: Exception) {
            val bidder = adapter as VlcFullscreenBidder
            val adapterVideoCache = bidder.videoCache
            bidder.fullscreenAd = null
            bidder.videoCache = null
            VelocityLogger.log("FullscreenAdLoader", "adapter load failed: ${e.message}", 77)
            // After rewrapping, this reaches the caller as 2009 with "INVALID_AD_RESPONSE, 2005"
            // in the message.
            val error = MeltaVanError(MeltaVanErrorCode.INVALID_AD_RESPONSE, "Ad load failed: ${e.message}")
            val elapsed = System.currentTimeMillis() - networkLoadStartTime
            EventReporter.report(
                AdEventFactory.createLoadEvent(EventType.NetworkLoadFailed, loadConfig, networkName, elapsed, error.code, e.message, extraData = AdEventFactory.fromAdInfo(adapterVideoCache)),
            )
            return AdLoadResult.Failure(toWinningLoadError(error), enrichedLoadConfig = loadConfig)
        }
        EventReporter.report(
            AdEventFactory.networkLoadSuccessEvent(loadConfig, networkName, System.currentTimeMillis() - networkLoadStartTime, adapter.videoCache),
        )
        // On success, the adapter keeps the creative loaded by loadAd. Only the failure paths
        // clear it.
        return AdLoadResult.Success(adapter = adapter, loadConfig = loadConfig)
    }

    /**
     * The ad-request stage in isolation (see class KDoc §1): emits `AuctionRequest`
     * unconditionally, then maps the [requestAd] result to [LoadOutcome.Success]
     * ([PayloadResult], winning network + merged [LoadConfig]) or [LoadOutcome.Failure]
     * (no-fill, server error or a thrown exception).
     */
    private suspend fun requestAuction(request: AdRequestBody, loadConfig: LoadConfig, startTime: Long): LoadOutcome {
        EventReporter.report(
            AdEventFactory.createLoadEvent(EventType.AuctionRequest, loadConfig),
        )
        val adResult = try {
            requestAd(request)
        } catch (e: CancellationException) {
            throw e // never mask a cancellation as a load failure
        } catch (e: Exception) {
            VelocityLogger.log("FullscreenAdLoader", "ad request threw: ${e.message}", 79, e)
            // This latency runs from the start of the attempt, which here is only the ad request.
            val elapsed = System.currentTimeMillis() - startTime
            EventReporter.report(
                AdEventFactory.createLoadEvent(EventType.AuctionFailed, loadConfig, elapsedMs = elapsed, errorCode = null, errorReason = e.message),
            )
            val error = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Ad loading failed: ${e.message}")
            // A thrown request error becomes 2007, while the event itself reports a null error
            // code.
            return LoadOutcome.Failure(error)
        }
        // The failure branches use this latency. The success branch measures again after the merge
        // and serialization.
        val elapsed = System.currentTimeMillis() - startTime
        return when (adResult) {
            is AdResult.Success -> {
                val resp = adResult.response
                // The watchdog value is read from adsConfig only when it is non-empty. -1 passes
                // through unchanged, positive values are floored at 1000 ms (250 becomes 1000,
                // 5000 stays 5000), and zero, other negatives or a missing key (read as
                // Long.MIN_VALUE) give null.
                val jsonLoadConfig = loadConfig.mergeLoadResult(
                    LoadConfig.LoadResult(
                        resp.requestId, genericParams = resp.genericParams ?: emptyMap(),
                        fullscreenStartWatchdogMs = resp.adsConfig?.takeIf { it.isNotEmpty() }
                            ?.let { AdsConfig(it.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()).getLong(Long.MIN_VALUE, "fullscreenStartWatchdogMs").let { v -> if (v == -1L) -1L else if (v > 0) v.coerceAtLeast(1_000L) else null } },
                    ),
                )
                val adPayload = resp.ads?.firstOrNull()
                // Take the first ad of the response.
                val auctionResult = if (adPayload == null) {
                    VelocityLogger.log("FullscreenAdLoader", "response carried no ads", 76)
                    AuctionResult.Failure(MeltaVanError(MeltaVanErrorCode.NO_FILL, "No ads available (no fill)."))
                } else {
                    // The ad payload is serialized back to a JSON string because the adapter's
                    // loadAd takes the raw payload text.
                    AuctionResult.Success(rawPayload = GsonProvider.getGson().toJson(adPayload.adPayload), networkName = adPayload.network)
                }
                when (auctionResult) {
                    is AuctionResult.Success -> {
                        val auctionSuccessTime = System.currentTimeMillis() - startTime
                        EventReporter.report(
                            AdEventFactory.createLoadEvent(EventType.AuctionSuccess, jsonLoadConfig, elapsedMs = auctionSuccessTime),
                        )
                        LoadOutcome.Success(PayloadResult(auctionResult.rawPayload, auctionResult.networkName, jsonLoadConfig))
                    }
                    is AuctionResult.Failure -> {
                        val badResultError = auctionResult.error
                        // 2006 marks no fill, which is reported as AuctionNoFill without a code or
                        // message. Any other code is reported as AuctionFailed.
                        if (badResultError.code == 2006) {
                            EventReporter.report(AdEventFactory.createLoadEvent(EventType.AuctionNoFill, jsonLoadConfig, elapsedMs = elapsed, errorCode = null, errorReason = null))
                        } else {
                            EventReporter.report(
                                AdEventFactory.createLoadEvent(EventType.AuctionFailed, jsonLoadConfig, elapsedMs = elapsed, errorCode = badResultError.code, errorReason = badResultError.message),
                            )
                        }
                        // Unlike the Empty, Error and thrown cases, this failure carries the
                        // merged config, because the response was parsed before the failure was
                        // found.
                        LoadOutcome.Failure(badResultError, enrichedLoadConfig = jsonLoadConfig)
                    }
                }
            }
            is AdResult.Empty -> {
                VelocityLogger.debug("FullscreenAdLoader", "no fill")
                // No response was parsed, so the original loadConfig is used and the failure
                // carries no enriched config.
                EventReporter.report(AdEventFactory.createLoadEvent(EventType.AuctionNoFill, loadConfig, elapsedMs = elapsed, errorCode = null, errorReason = null))
                LoadOutcome.Failure(MeltaVanError(MeltaVanErrorCode.NO_FILL, "No ads available (no fill)."))
            }
            is AdResult.Error -> {
                VelocityLogger.log("FullscreenAdLoader", "ad server request failed: ${adResult.error}", 78)
                EventReporter.report(
                    AdEventFactory.createLoadEvent(EventType.AuctionFailed, loadConfig, elapsedMs = elapsed, errorCode = adResult.error.code, errorReason = adResult.error.message),
                )
                LoadOutcome.Failure(adResult.error)
            }
        }
    }

    /** Stage 1 result — [PayloadResult] (success) or the failure [MeltaVanError] plus the merged [LoadConfig] to carry into the failure outcome. */
    private sealed class LoadOutcome {
        data class Success(val result: PayloadResult) : LoadOutcome()
        /**
         * enrichedLoadConfig is null whenever the failure happened before a response could be
         * merged.
         */
        data class Failure(val error: MeltaVanError, val enrichedLoadConfig: LoadConfig? = null) : LoadOutcome()
    }

    /** Stage 1 success payload — the winning creative's raw JSON and network name, plus the merged load config. */
    private data class PayloadResult(val rawPayload: String, val networkName: String, val loadConfig: LoadConfig)

    /** Outcome of one [loadFullscreenAd] attempt — [Success] carries the winning network's [Adapter], [Failure] the [MeltaVanError] with the merged [LoadConfig] for event reporting. */
    sealed class AdLoadResult {
        data class Success(val adapter: Adapter, val loadConfig: LoadConfig) : AdLoadResult()
        data class Failure(val error: MeltaVanError, val enrichedLoadConfig: LoadConfig? = null) : AdLoadResult()
    }

    /** The first ad of a successful response — its payload as JSON and its network — or the failure when the response carried no ads. */
    private sealed class AuctionResult {
        data class Success(val rawPayload: String, val networkName: String) : AuctionResult()
        data class Failure(val error: MeltaVanError) : AuctionResult()
    }

    companion object {
        /**
         * Re-wraps a winning network's creative-fetch failure as error 2009; the message names the
         * adapter's code (`INVALID_AD_RESPONSE`, `INTERNAL_ERROR`, `MEDIA_UNREACHABLE` or the bare
         * code) and carries the adapter's message.
         */
        fun toWinningLoadError(adapterError: MeltaVanError): MeltaVanError =
            MeltaVanError(
                MeltaVanErrorCode.WATERFALL_LOAD_FAILED,
                "Winning network failed to load its creative (" + when (adapterError.code) {
                    2013 -> "MEDIA_UNREACHABLE, ${adapterError.code}"
                    2007 -> "INTERNAL_ERROR, ${adapterError.code}"
                    2005 -> "INVALID_AD_RESPONSE, ${adapterError.code}"
                    // Any other adapter code is reported as-is.
                    else -> "code ${adapterError.code}"
                } + "): ${adapterError.message}",
            )

        /**
         * The production [adapterFactory] default: resolves the network's registered bidder from
         * [ConcurrentRegistry] and wraps it in a [VlcFullscreenBidder], or returns null when none is
         * registered.
         */
        private fun createAdapter(networkName: String): Adapter? {
            // An unregistered network gives null, which ends the attempt in stage 2 with error
            // 2007.
            val bidder = ConcurrentRegistry.registry[networkName] as? VlcBidder ?: return null
            return VlcFullscreenBidder(bidder.clientFactory)
        }
    }
}
