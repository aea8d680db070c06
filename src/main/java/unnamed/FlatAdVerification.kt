/*
 * A Gson-mapped record of a vendor, a URL and parameters; only the URL is non-null, defaulting to
 * empty.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class FlatAdVerification(
    @SerializedName("vendor")
    val vendor: String? = null,
    @SerializedName("url")
    val url: String = "",
    @SerializedName("parameters")
    val parameters: String? = null
)
