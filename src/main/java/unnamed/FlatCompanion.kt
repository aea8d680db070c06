/*
 * A companion creative as read by Gson under the serialized key names shown. Every constructor
 * parameter has a default, so type starts as html, width and height as 0, and both tracker lists
 * as empty.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatCompanion(
    @SerializedName("type")
    val type: String = "html",
    @SerializedName("markup")
    val markup: String? = null,
    @SerializedName("width")
    val width: Int = 0,
    @SerializedName("height")
    val height: Int = 0,
    @SerializedName("clickDestination")
    val clickDestination: FlatClickDestination? = null,
    @SerializedName("clickTrackers")
    val clickTrackers: List<String> = emptyList(),
    @SerializedName("impressionTrackers")
    val impressionTrackers: List<String> = emptyList(),
)
