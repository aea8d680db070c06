/*
 * Gson model holding one optional url, null when the JSON omits it.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatTheme(
    @SerializedName("url") val url: String? = null,
)
