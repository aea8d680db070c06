package unnamed

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode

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
            MeltaVanErrorCode.INTERNAL_ERROR,
            "Non-mock vastTagUrl is not supported in production builds.",
        ),
    )
}
