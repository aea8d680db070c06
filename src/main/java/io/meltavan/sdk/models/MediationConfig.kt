/*
 * Mediation settings that default to disabled, no adapters and a 200 ms token timeout when keys
 * are absent.
 */
package io.meltavan.sdk.models

import com.google.gson.annotations.SerializedName

internal data class MediationConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("adapters") val adapters: List<AdapterConfig> = emptyList(),
    @SerializedName("tokenTimeoutMs") val tokenTimeoutMs: Long = 200
)
