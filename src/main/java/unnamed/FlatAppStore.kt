package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped holder for an optional trackId, which is null when the JSON omits it.
 */
data class FlatAppStore(
    @SerializedName("trackId") val trackId: String? = null
)
