/*
 * Holds auction metadata under its Gson field names: optional per-network bids, a timestamp, a
 * network count, and extra params.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class AuctionMetadata(
    @SerializedName("bids")
    val bids: Map<String, Double>? = null,
    @SerializedName("timestamp")
    val timestamp: Long? = null,
    @SerializedName("totalNetworks")
    val totalNetworks: Int? = null,
    @SerializedName("params")
    val params: Map<String, Any> = emptyMap(),
)
