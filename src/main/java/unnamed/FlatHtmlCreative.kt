/*
 * Holds an HTML creative read from JSON by Gson, keyed by each @SerializedName: markup plus
 * optional timing, click, tracker, orientation and size fields.
 */
package unnamed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.models.StrictBooleanTypeAdapter

/**
 * Every property has a default, allowing a no-argument build; allowFileUpload alone goes through
 * StrictBooleanTypeAdapter.
 */
data class FlatHtmlCreative(
    @SerializedName("markup") val markup: String = "",
    @SerializedName("displayDurationSeconds") val displayDurationSeconds: Int? = null,
    @SerializedName("clickDestination") val clickDestination: FlatClickDestination? = null,
    @SerializedName("trackers") val trackers: FlatTrackers? = null,
    @SerializedName("orientation") val orientation: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @JsonAdapter(StrictBooleanTypeAdapter::class)
    @SerializedName("allowFileUpload") val allowFileUpload: Boolean? = null
)
