/*
 * Gson model for one network's response: network and adPayload typed non-null, priority and
 * bidPrice nullable and defaulting to null.
 */
package unnamed

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class NetworkAdResponse(
    @SerializedName("network") val network: String,
    @SerializedName("priority") val priority: Int? = null,
    @SerializedName("bidPrice") val bidPrice: Double? = null,
    @SerializedName("adPayload") val adPayload: JsonObject
)
