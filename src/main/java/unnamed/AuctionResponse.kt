package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Ad response model: a single response with an ads array.
 */
data class AuctionResponse(
    @SerializedName("requestId") val requestId: String? = null,
    @SerializedName("ads") val ads: List<NetworkAdResponse>? = null,
    @SerializedName("auctionMetadata") val auctionMetadata: AuctionMetadata? = null,
    @SerializedName("adsConfig") val adsConfig: Map<String, Any?>? = null,
    @SerializedName("genericParams") val genericParams: Map<String, String>? = null
) {
    /**
     * Check if we have any ads
     */
    fun hasAds(): Boolean = !ads.isNullOrEmpty()
}
