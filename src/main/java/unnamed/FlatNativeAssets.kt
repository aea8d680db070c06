package unnamed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.models.LenientNativeImagesTypeAdapter

/**
 * Flat native ad assets parsed from JSON.
 */
data class FlatNativeAssets(
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("cta") val cta: String? = null,
    @SerializedName("advertiserName") val advertiserName: String? = null,
    @SerializedName("badgeLabel") val badgeLabel: String? = null,
    @SerializedName("logoUrl") val logoUrl: String? = null,
    @SerializedName("images")
    @JsonAdapter(LenientNativeImagesTypeAdapter::class)
    val images: Map<String, List<String>>? = null,
    @SerializedName("video") val video: FlatNativeVideo? = null
)
