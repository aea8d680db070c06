/*
 * Gson-mapped player description; each field is bound to its JSON key by SerializedName: version,
 * URL, SHA-256 value and bridge API version.
 */
package io.meltavan.sdk.models

import com.google.gson.annotations.SerializedName

data class PlayerConfig(
    @SerializedName("version")
    val version: String,
    @SerializedName("playerUrl")
    val playerUrl: String,
    @SerializedName("playerSha256")
    val playerSha256: String,
    @SerializedName("bridgeApiVersion")
    val bridgeApiVersion: Int
)
