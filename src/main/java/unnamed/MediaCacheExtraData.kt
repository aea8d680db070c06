/*
 * Media cache outcome for Gson JSON; limit_bytes is required, while size_bytes, size_source and
 * http_status may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class MediaCacheExtraData(
    @SerializedName("outcome") val outcome: String,
    @SerializedName("size_bytes") val sizeBytes: Long?,
    @SerializedName("size_source") val sizeSource: String?,
    @SerializedName("limit_bytes") val limitBytes: Long,
    @SerializedName("http_status") val httpStatus: Int?,
)
