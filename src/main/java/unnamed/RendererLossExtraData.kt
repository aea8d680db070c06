/*
 * Extra data for a renderer-loss report, mapped to snake_case JSON keys by Gson; @Keep stops
 * shrinking from removing or renaming the class, which reflection-based serialization relies on.
 */
package unnamed

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RendererLossExtraData(

    @SerializedName("outcome")

    val outcome: String,

    @SerializedName("attempt")

    val attempt: Int,

    @SerializedName("did_crash")

    val didCrash: Boolean?,

    @SerializedName("foreground")

    val foreground: Boolean,

    @SerializedName("after_impression")

    val afterImpression: Boolean,

    @SerializedName("restore")

    val restore: String,

    @SerializedName("position_ms")

    val positionMs: Long? = null
) {
    companion object
}
