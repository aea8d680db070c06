package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Flat native payload.
 */
data class FlatNativeCreative(
    @SerializedName("adTemplateId") val adTemplateId: String? = null,
    @SerializedName("direction") val direction: String? = null,
    @SerializedName("assets") val assets: FlatNativeAssets? = null,
    @SerializedName("clickDestination") val clickDestination: FlatClickDestination? = null,
    @SerializedName("agentType") val agentType: String? = null,
    @SerializedName("trackers") val trackers: FlatTrackers? = null,
    @SerializedName("adVerifications") val adVerifications: List<FlatAdVerification>? = null,
)
