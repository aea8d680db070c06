/*
 * Ad payload read from JSON by its SerializedName keys. Every field is nullable and defaults to
 * null, so any key may be absent.
 */
package io.meltavan.sdk.models

import com.google.gson.annotations.SerializedName
import unnamed.FlatCreative
import unnamed.FlatTheme

internal data class AdPayload(
    @SerializedName("id") val id: String? = null,
    @SerializedName("agentType") val agentType: String? = null,
    @SerializedName("preliminaryText") val preliminaryText: String? = null,
    @SerializedName("creativeProtocolVersion") val creativeProtocolVersion: Int? = null,
    @SerializedName("creative") val creative: FlatCreative? = null,
    @SerializedName("theme") val theme: FlatTheme? = null
)
