/*
 * Answers a banner load with a canned auction instead of a network call; the request body is not
 * read, and the result depends only on the tag.
 */
package unnamed

import com.google.gson.JsonParser
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode

internal class MockBannerLoader(private val tag: String) {

    suspend fun load(request: AdRequestBody): AdResult<AuctionResponse> {
        if (tag !in MockAdRepository.bannerTags) {
            VelocityLogger.e(
                "DefaultBannerAdLoaderFactory",
                "Non-banner mock tag '$tag' used for a banner load; failing",
                112
            )
            return AdResult.Error(MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Mock tag '$tag' is not a banner mock tag."))
        }
        // Throws if the tag's repository JSON fails to parse or is not a JSON object.
        val adm = JsonParser.parseString(MockAdRepository.jsonFor(tag)).asJsonObject
        return AdResult.Success(AuctionResponse(
            ads = listOf(NetworkAdResponse(network = "vlcBidder", adPayload = adm))
        ))
    }
}
