/*
 * Gson-mapped native video payload: renditions, poster image, player capability flags, duration,
 * trackers and verification entries. Every constructor parameter has a default, so any key missing
 * from the JSON leaves a null or zero.
 */
package unnamed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.models.StrictOptionalBooleanTypeAdapter

/**
 * The three capability flags are read through StrictOptionalBooleanTypeAdapter; each stays null
 * when its key is absent, while durationSeconds falls back to 0.0.
 */
data class FlatNativeVideo(
  @SerializedName("media") val media: List<FlatMediaRendition>? = null,
  @SerializedName("posterUrl") val posterUrl: String? = null,
  @JsonAdapter(StrictOptionalBooleanTypeAdapter::class)
  @SerializedName("canPause") val canPause: Boolean? = null,
  @JsonAdapter(StrictOptionalBooleanTypeAdapter::class)
  @SerializedName("canReplay") val canReplay: Boolean? = null,
  @JsonAdapter(StrictOptionalBooleanTypeAdapter::class)
  @SerializedName("canUnmute") val canUnmute: Boolean? = null,
  /** Video duration in seconds. */
  @SerializedName("durationSeconds") val durationSeconds: Double = 0.0,
  @SerializedName("trackers") val trackers: FlatTrackers? = null,
  @SerializedName("adVerifications") val adVerifications: List<FlatAdVerification>? = null
)
