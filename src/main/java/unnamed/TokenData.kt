/*
 * Holds one snapshot of device, app, network and consent values meant for JSON through Gson. Each
 * @SerializedName gives the short key written for that property. With Gson's default settings,
 * properties that are null are left out of the output. The last five properties default to null,
 * so callers may omit them.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Keys follow the annotations, not the Kotlin names. "lat" holds the limit-ad-tracking flag, while
 * latitude is written as "geo_lat". Nullable properties without a default must still be passed
 * explicitly to the constructor, even when their value is null.
 */
data class TokenData(
    @SerializedName("api_version")    val apiVersion: Int,
    @SerializedName("app_version")    val appVersion: String,
    @SerializedName("appset")         val appset: String?,
    @SerializedName("batl")           val batteryLevel: Int,
    @SerializedName("bt")             val bootTime: Long,
    @SerializedName("carrier")        val carrier: String?,
    @SerializedName("nett")           val cellularNetworkType: String?,
    @SerializedName("cont")           val connectionType: String,
    @SerializedName("consent")        val consent: Boolean?,
    @SerializedName("do_not_sell")    val doNotSell: Boolean?,
    @SerializedName("is_child_directed") val isChildDirected: Boolean?,
    @SerializedName("dfs")            val freeDiskSize: Long,
    @SerializedName("gaid")           val gaid: String?,
    @SerializedName("lat")            val limitAdTracking: Boolean,
    @SerializedName("make")           val make: String,
    @SerializedName("mcc")            val mobileCountryCode: String?,
    @SerializedName("mnc")            val mobileNetworkCode: String?,
    @SerializedName("model")          val model: String,
    @SerializedName("os")             val os: String,
    @SerializedName("os_version")     val osVersion: String,
    @SerializedName("sim")            val simOperator: String?,
    @SerializedName("tcfac")          val tcfAdditionalConsent: String?,
    @SerializedName("tcfs")           val tcfConsentString: String?,
    @SerializedName("tcfga")          val tcfGdprApplies: Boolean?,
    @SerializedName("tz")             val timezone: String,
    @SerializedName("vol")            val volume: Int,
    @SerializedName("vpn")            val vpn: Boolean,
    @SerializedName("vuid")           val vuid: String,
    @SerializedName("w")              val screenWidth: Int,
    @SerializedName("h")              val screenHeight: Int,

    // Lightweight geolocation fields (optional - can be null)
    @SerializedName("geo_acc")        val geoAccuracy: Float? = null,
    @SerializedName("geo_lat")        val geoLatitude: Double? = null,
    @SerializedName("geo_lon")        val geoLongitude: Double? = null,

    // Extended device fields (optional - can be null)
    @SerializedName("user_agent")     val userAgent: String? = null,
    @SerializedName("device_ram")     val deviceRam: Long? = null,
)
