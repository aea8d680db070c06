package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Mobile app and mediation metadata.
 * Only [bundleId] is required; every other field is optional.
 */
data class MobileMetadata(
    @SerializedName("bundleId")  val bundleId: String,
    @SerializedName("deviceToken") val deviceToken: String? = null,
    @SerializedName("pluginType")  val pluginType: String? = null,
    @SerializedName("pluginVersion") val pluginVersion: String? = null,
    @SerializedName("mediationName") val mediationName: String? = null,
    @SerializedName("mediationAdapterVersion") val mediationAdapterVersion: String? = null,
    @SerializedName("mediationSdkVersion") val mediationSdkVersion: String? = null
)
