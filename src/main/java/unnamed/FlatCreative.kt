/*
 * Gson model of a creative with a type string and optional video, image, html and native parts.
 * Absent fields keep their defaults: an empty type and null parts.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatCreative(
    @SerializedName("type") val type: String = "",
    @SerializedName("video") val video: FlatVideoCreative? = null,
    @SerializedName("image") val image: FlatImageCreative? = null,
    @SerializedName("html") val html: FlatHtmlCreative? = null,
    @SerializedName("native") val native: FlatNativeCreative? = null
)
