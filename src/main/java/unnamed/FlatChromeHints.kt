package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Hints for overlay chrome customization.
 * All fields are optional.
 */
data class FlatChromeHints(
    @SerializedName("close")
    val close: String? = null,
    @SerializedName("countdown")
    val countdown: Boolean? = null,
    @SerializedName("mute")
    val mute: Boolean? = null,
    @SerializedName("closeAnimation")
    val closeAnimation: String? = null,
)
