package unnamed

import com.google.gson.annotations.SerializedName

/**
 * GSON holder for a single media rendition entry. Only `url` is always
 * present; the other fields are nullable and absent when not supplied.
 */
data class FlatMediaRendition(
    @SerializedName("url") val url: String = "",
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("bitrateKbps") val bitrateKbps: Int? = null,
    @SerializedName("fps") val fps: Int? = null,
    @SerializedName("codec") val codec: String? = null,
)
