package unnamed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import io.meltavan.sdk.models.StrictBooleanTypeAdapter

/**
 * Flat wire model for a video creative.
 */
data class FlatVideoCreative(
    @SerializedName("media") val media: List<FlatMediaRendition>? = null,
    @SerializedName("streamingMode")
    @JsonAdapter(StrictBooleanTypeAdapter::class)
    val streamingMode: Boolean? = null,
    @SerializedName("durationSeconds") val durationSeconds: Double = 0.0,
    @SerializedName("skipOffsetSeconds") val skipOffsetSeconds: Int? = null,
    @SerializedName("clickDestination") val clickDestination: FlatClickDestination? = null,
    @SerializedName("companion") val companion: FlatCompanion? = null,
    @SerializedName("chrome") val chrome: FlatChromeHints? = null,
    @SerializedName("trackers") val trackers: FlatTrackers? = null,
    @SerializedName("privacyUrl") val privacyUrl: String? = null,
    @SerializedName("orientation") val orientation: String? = null,
    @SerializedName("adVerifications") val adVerifications: List<FlatAdVerification> = emptyList(),
)
