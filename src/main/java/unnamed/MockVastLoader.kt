package unnamed

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode

class MockVastLoader(private val tag: String) {
    suspend fun load(): AdResult<AuctionResponse> {
        if (!tag.startsWith("mock://")) {
            VelocityLogger.log(
                "DefaultFullscreenAdLoaderFactory",
                "Non-mock vastTagUrl override is not supported; failing load",
                79
            )
            return AdResult.Error(
                MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Non-mock vastTagUrl is not supported in production builds.")
            )
        }
        // A payload that is not a JSON object throws here instead of returning AdResult.Error.
        val payload = MockAdRepository.loadPayload(tag).let {
            com.google.gson.JsonParser.parseString(it).asJsonObject
        }
        val networkAd = NetworkAdResponse(
            network = "vlcBidder",
            adPayload = payload
        )
        return AdResult.Success(AuctionResponse(ads = listOf(networkAd)))
    }
}
