/*
 * Loads one native ad in two stages: an auction and then a mediation waterfall. Bidding tokens are
 * gathered only when mediation is enabled, put into a request with the user, session and device
 * data, and sent to the auctioneer. A response with ads becomes an ordered list of networks plus a
 * JSON payload per network, which the waterfall tries in order. Every outcome reports events and
 * ends in onAdLoaded or onAdError, except cancellation, which ends the load on the ad and is
 * rethrown. Auction-stage times are measured from auctionStartTime and callback times from the
 * caller's startTime.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.mediation.WaterfallAdRequest
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.tools.GsonProvider
import java.util.concurrent.CancellationException

/**
 * Bid waterfall loading through mediation adapters.
 *
 * 1. Build request with the collected bidding tokens
 * 2. Send to the auctioneer
 * 3. Receive the ordered waterfall of networks
 * 4. Execute [WaterfallAdRequest.loadWaterfall] — tries adapters in order
 */
internal suspend fun runAdLoading(
    context: Context,
    ad: VelocityNativeAd,
    sdkConfig: SdkConfig,
    adType: AdType,
    loadConfig: LoadConfig,
    auctioneer: AdClient,
    startTime: Long,
    onAdLoaded: (NativeAdExtended, AdsConfig) -> Unit,
    onAdError: (MeltaVanError) -> Unit,
) {
    // Starts at zero and is set just before the auction call; only the auction-stage events read
    // it, and all of them come after that point.
    var auctionStartTime = 0L
    try {
        // A null mediation config counts as disabled, since only a true enabled flag leads to
        // token collection.
        val biddingTokens = if (MediationManager.config?.enabled != true) {
            emptyMap()
        } else {
            MediationManager.collectBiddingTokens(context)
        }
        VelocityLogger.instance.info("Collected ${biddingTokens.size} bidding tokens: ${biddingTokens.keys}")

        val adRequest = AdRequestBuilder.buildNativeRequest(
            context = context,
            velocityNativeAd = ad,
            sdkConfig = sdkConfig,
            userId = SdkInitializer.publisherUserId,
            sessionId = SessionIdGenerator.getSessionId(),
            deviceToken = DeviceTokenManager.toSortedJson(),
            adType = adType,
            biddingTokens = biddingTokens,
        )

        // Taken after token collection and request building, so auction events time only the
        // auctioneer round trip and what follows.
        auctionStartTime = System.currentTimeMillis()
        EventReporter.report(AdEventFactory.createLoadEvent(EventType.AuctionRequest, loadConfig))
        when (val result = auctioneer.requestAuction(adRequest)) {
            is AdResult.Success -> {
                val response = result.response
                // The merged config carries the response's request id and generic params (an empty
                // map when absent) into the success, no-fill and waterfall-failure events; the
                // Empty and Error branches have no response and use the original loadConfig.
                val updatedLoadConfig = loadConfig.mergeLoadResult(
                    LoadConfig.LoadResult(
                        requestId = response.requestId,
                        genericParams = response.genericParams ?: emptyMap(),
                    ),
                )
                if (response.hasAds()) {
                    val adsList = response.ads
                    // When hasAds() is true but the list is null, the caller gets a no-fill error
                    // that is logged but sends no event.
                    if (adsList == null) {
                        val noFillError = MeltaVanError(MeltaVanErrorCode.NO_FILL, "No ads available (no fill).")
                        VelocityLogger.instance.log(msg = noFillError.message, level = 9)
                        onAdError(noFillError)
                    } else {
                        val duration = System.currentTimeMillis() - auctionStartTime
                        EventReporter.report(
                            AdEventFactory.createLoadEvent(
                                EventType.AuctionSuccess,
                                updatedLoadConfig,
                                elapsedMs = duration,
                            ),
                        )

                        val orderedAdapters = adsList.map { it.network }
                        // Payloads are keyed by network and re-serialized to JSON with Gson; with
                        // a duplicate network the last entry's payload wins while the order keeps
                        // every entry, e.g. ads A, B, A give order [A, B, A] and A maps to the
                        // third payload.
                        val adPayloads = adsList.associate { it.network to GsonProvider.getGson().toJson(it.adPayload) }
                        VelocityLogger.instance.info(
                            "Received waterfall: ${orderedAdapters.joinToString(", ")}",
                        )
                        // The metadata is only logged; nothing else here reads it.
                        val currentAuctionMetadata = response.auctionMetadata

                        VelocityLogger.instance.info("Auction metadata: $currentAuctionMetadata")

                        // Execute the waterfall
                        val waterfallRequest = WaterfallAdRequest(
                            waterfallOrder = orderedAdapters,
                            adPayloads = adPayloads,
                        )

                        // Errors from the waterfall are caught here so they are reported with the
                        // merged config and WATERFALL_LOAD_FAILED instead of reaching the outer
                        // INTERNAL_ERROR handler.
                        try {
                            val loadResult = waterfallRequest.loadWaterfall(
                                context = context,
                                loadConfig = updatedLoadConfig,
                            )

                            when (loadResult) {
                                is io.meltavan.sdk.mediation.AdResult.AdLoaded -> {
                                    // The handler is built from the config and adapter name the
                                    // waterfall returns for the winning network and stored on the
                                    // ad.
                                    val networkHandler = AdNetworkHandler(
                                        loadResult.loadConfig,
                                        loadResult.adapterName,
                                    )
                                    ad.adNetworkHandler = networkHandler

                                    // Load time for the callback event runs from the caller's
                                    // startTime, so it includes the auction.
                                    EventReporter.report(
                                        AdEventFactory.createLoadEvent(
                                            EventType.LoadCallbackSuccess,
                                            loadResult.loadConfig,
                                            elapsedMs = System.currentTimeMillis() - startTime,
                                        ),
                                    )

                                    // Null values in the response's ads config are dropped before
                                    // the non-null assertion, so {a=1, b=null} becomes {a=1}; a
                                    // missing config gives an empty one.
                                    onAdLoaded(
                                        loadResult.ad as NativeAdExtended,
                                        AdsConfig(response.adsConfig.orEmpty().filterValues { it != null }.mapValues { it.value!! }),
                                    )
                                }
                                is io.meltavan.sdk.mediation.AdResult.AdFailed -> {
                                    // A rejection error from the waterfall is passed on as is;
                                    // otherwise a WATERFALL_LOAD_FAILED error is made from the
                                    // failure text, which the event carries as its reason either
                                    // way.
                                    val sdkError = loadResult.rejection
                                        ?: MeltaVanError(
                                            code = MeltaVanErrorCode.WATERFALL_LOAD_FAILED,
                                            message = loadResult.error,
                                        )

                                    EventReporter.report(
                                        AdEventFactory.loadCallbackFailedEvent(
                                            updatedLoadConfig,
                                            elapsedMs = System.currentTimeMillis() - startTime,
                                            errorCode = sdkError.code,
                                            errorReason = loadResult.error,
                                        ),
                                    )
                                    onAdError(sdkError)
                                }
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so the generic catch below cannot turn cancellation into an
                            // ad error; the outer cancellation handler then ends the load.
                            throw e
                        } catch (e: Exception) {
                            VelocityLogger.instance.log(
                                msg = "Waterfall loading threw an exception: ${e.message}",
                                level = 10,
                                ex = e,
                            )
                            val sdkError = MeltaVanError(
                                MeltaVanErrorCode.WATERFALL_LOAD_FAILED,
                                "Waterfall loading failed: ${e.message}",
                            )
                            // The event gets no error code here, only the exception message.
                            EventReporter.report(
                                AdEventFactory.loadCallbackFailedEvent(
                                    updatedLoadConfig,
                                    elapsedMs = System.currentTimeMillis() - startTime,
                                    errorCode = null,
                                    errorReason = e.message,
                                ),
                            )
                            onAdError(sdkError)
                        }
                    }
                } else {
                    // Unlike the Empty branch, the callback-failed event here has no error code
                    // and uses the merged config.
                    val error = MeltaVanError(MeltaVanErrorCode.NO_FILL, "No ads available (no fill).")
                    VelocityLogger.instance.log(msg = error.message, level = 9)
                    EventReporter.report(
                        AdEventFactory.createLoadEvent(
                            EventType.AuctionNoFill,
                            updatedLoadConfig,
                            elapsedMs = System.currentTimeMillis() - auctionStartTime,
                            errorCode = error.code,
                            errorReason = error.message,
                        ),
                    )
                    EventReporter.report(
                        AdEventFactory.loadCallbackFailedEvent(
                            updatedLoadConfig,
                            elapsedMs = System.currentTimeMillis() - startTime,
                            errorCode = null,
                            errorReason = error.message,
                        ),
                    )
                    onAdError(error)
                }
            }
            is AdResult.Empty -> {
                // An empty auction result is a no-fill, reported with a fixed 204 code on both
                // events.
                val error = MeltaVanError(MeltaVanErrorCode.NO_FILL, "No ads available (no fill).")
                VelocityLogger.instance.debug(error.message)
                EventReporter.report(
                    AdEventFactory.createLoadEvent(
                        EventType.AuctionNoFill,
                        loadConfig,
                        elapsedMs = System.currentTimeMillis() - auctionStartTime,
                        errorCode = 204,
                        errorReason = error.message,
                    ),
                )
                EventReporter.report(
                    AdEventFactory.loadCallbackFailedEvent(
                        loadConfig,
                        elapsedMs = System.currentTimeMillis() - startTime,
                        errorCode = 204,
                        errorReason = error.message,
                    ),
                )
                onAdError(error)
            }
            is AdResult.Error -> {
                // The auctioneer's own error code and message go into both events and are passed
                // to the caller unchanged.
                VelocityLogger.instance.log(
                    msg = "Failed to load ad from auctioneer: ${result.error}",
                    level = 11,
                )
                EventReporter.report(
                    AdEventFactory.createLoadEvent(
                        EventType.AuctionFailed,
                        loadConfig,
                        elapsedMs = System.currentTimeMillis() - auctionStartTime,
                        errorCode = result.error.code,
                        errorReason = result.error.message,
                    ),
                )
                EventReporter.report(
                    AdEventFactory.loadCallbackFailedEvent(
                        loadConfig,
                        elapsedMs = System.currentTimeMillis() - startTime,
                        errorCode = result.error.code,
                        errorReason = result.error.message,
                    ),
                )
                onAdError(result.error)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation skips onAdError: the ad's load is ended and the exception rethrown so the
        // coroutine still cancels.
        VelocityLogger.instance.log(msg = "Ad loading cancelled", level = 7, ex = e)
        ad.endLoad()
        throw e
    } catch (e: Exception) {
        // Catches whatever escapes the steps above, such as token collection, request building or
        // the auction call, and reports it as INTERNAL_ERROR with the exception text appended to
        // each prefix.
        VelocityLogger.instance.log(msg = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error in ad loading flow: ")), level = 6, ex = e)
        val errorMsg = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Ad loading failed: "))
        val sdkError = MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, errorMsg)
        EventReporter.report(
            AdEventFactory.loadCallbackFailedEvent(
                loadConfig,
                elapsedMs = System.currentTimeMillis() - startTime,
                errorCode = null,
                errorReason = e.message,
            ),
        )
        onAdError(sdkError)
    }
}
