/*
 * Gson model of a player download report with version, outcome and a nullable size in bytes.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class PlayerDownloadExtraData(
    @SerializedName("version") val version: String,
    @SerializedName("outcome") val outcome: String,
    @SerializedName("size_bytes") val sizeBytes: Long?
)
