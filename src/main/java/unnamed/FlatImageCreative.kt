/*
 * Holds an image creative read from JSON by Gson: an image url defaulting to empty, plus optional
 * duration, click, tracker, privacy and orientation fields.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatImageCreative(
    @SerializedName("url") val url: String = "",
    @SerializedName("displayDurationSeconds") val displayDurationSeconds: Int? = null,
    @SerializedName("clickDestination") val clickDestination: FlatClickDestination? = null,
    @SerializedName("trackers") val trackers: FlatTrackers? = null,
    @SerializedName("privacyUrl") val privacyUrl: String? = null,
    @SerializedName("orientation") val orientation: String? = null
)
