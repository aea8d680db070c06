/*
 * Gson payload for a blocked click, with its scheme, its origin and an optional tap flag.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class BlockedClickExtraData(
  @SerializedName("scheme") val scheme: String,
  @SerializedName("origin") val origin: String,
  @SerializedName("tap") val tap: Boolean? = null,
)
