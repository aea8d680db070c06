/*
 * Gson payload for a sponsored-agent outcome, recording whether caching was enabled and warmed.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class SponsoredAgentExtraData(
  @SerializedName("outcome") val outcome: String,
  @SerializedName("cache_enabled") val cacheEnabled: Boolean,
  @SerializedName("cache_warmed") val cacheWarmed: Boolean,
  @SerializedName("click_path_warm_age_ms") val clickPathWarmAgeMs: Long? = null,
  @SerializedName("screen_ms") val screenMs: Long? = null,
  @SerializedName("load_start_ms") val loadStartMs: Long? = null,
  @SerializedName("page_commit_ms") val pageCommitMs: Long? = null,
  @SerializedName("ready_ms") val readyMs: Long? = null,
  @SerializedName("close_ms") val closeMs: Long? = null,
)
