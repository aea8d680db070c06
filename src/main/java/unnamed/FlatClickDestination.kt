/*
 * Holds a click destination whose fields Gson maps by the annotated names: a kind that defaults to
 * "web", a URL, and optional store entries.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatClickDestination(
    @SerializedName("kind") val kind: String = "web",
    @SerializedName("url") val url: String = "",
    @SerializedName("appStore") val appStore: FlatAppStore? = null,
    @SerializedName("playStore") val playStore: FlatPlayStore? = null
) {
    companion object
}
