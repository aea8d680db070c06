/*
 * Gson-mapped pair of an exit reason and an optional foreground flag.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class ProcessExitExtraData(
    @SerializedName("reason") val reason: String,
    @SerializedName("foreground") val foreground: Boolean?
)
