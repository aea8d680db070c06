package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Ad request body
 */
data class AdRequestBody(
    @SerializedName("appKey")
    val appKey: String,

    @SerializedName("publisherUserId")
    val userId: String? = null,

    @SerializedName("sessionId")
    val sessionId: String,

    @SerializedName("prompt")
    val prompt: String? = null,

    @SerializedName("aiResponse")
    val aiResponse: String? = null,

    @SerializedName("messages")
    val conversationHistory: List<Map<String, Any?>>? = null,

    @SerializedName("additionalContext")
    val additionalContext: String? = null,

    @SerializedName("adUnitId")
    val adUnitId: String,

    @SerializedName("adUnitDepth")
    val adUnitDepth: Int = 1,

    @SerializedName("adHeights")
    val adHeights: List<String>? = null,

    @SerializedName("adFormat")
    val adFormat: AdFormat,

    @SerializedName("adType")
    val adType: AdType? = null,

    @SerializedName("biddingTokens")
    val biddingTokens: Map<String, String>? = null,

    @SerializedName("metadata")
    val metadata: RequestMetadata,

    @SerializedName("includePreliminaryText")
    val includePreliminaryText: Boolean? = null,

    @SerializedName("adWidth")
    val adWidth: Int? = null,

    @SerializedName("adHeight")
    val adHeight: Int? = null
) {
    // Printed under the name "AdRequest"
    override fun toString(): String =
        "AdRequest(appKey=$appKey, userId=$userId, sessionId=$sessionId, prompt=$prompt, " +
            "aiResponse=$aiResponse, conversationHistory=$conversationHistory, " +
            "additionalContext=$additionalContext, adUnitId=$adUnitId, adUnitDepth=$adUnitDepth, " +
            "adHeights=$adHeights, adFormat=$adFormat, adType=$adType, biddingTokens=$biddingTokens, " +
            "metadata=$metadata, includePreliminaryText=$includePreliminaryText, adWidth=$adWidth, " +
            "adHeight=$adHeight)"
}
