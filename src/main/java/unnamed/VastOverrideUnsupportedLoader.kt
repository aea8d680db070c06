package unnamed

import io.meltavan.sdk.models.MeltaVanError

/** Fails any banner load that carries a non-mock VAST tag URL override. */
suspend fun loadVastOverrideUnsupported(): AdResult<AuctionResponse> {
    VelocityLogger.log(
        "DefaultBannerAdLoaderFactory",
        "Non-mock vastTagUrl override is not supported for banner loads; failing",
        112,
    )
    // Always returns error 2007 after logging; it takes no input and loads nothing.
    return AdResult.Error(
        MeltaVanError(
            2007,
            "Non-mock vastTagUrl is not supported in production builds.",
        ),
    )
}
