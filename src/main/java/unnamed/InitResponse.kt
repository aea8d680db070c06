/*
 * Holds an init reply decoded by Gson, with each property bound to the JSON key named in its
 * @SerializedName.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.models.MediationConfig
import io.meltavan.sdk.models.PlayerConfig

/**
 * sessionId and status are non-null, while the other five properties are nullable and default to
 * null.
 */
internal data class InitResponse(
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("status") val status: String,
    @SerializedName("config") val config: Map<String, Any>? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("mediationConfig") val mediationConfig: MediationConfig? = null,
    @SerializedName("genericParams") val genericParams: Map<String, String>? = null,
    @SerializedName("playerConfig") val playerConfig: PlayerConfig? = null,
)
