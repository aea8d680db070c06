package unnamed

import com.google.gson.annotations.SerializedName
import java.util.TimeZone

/**
 * Request Metadata
 */
data class RequestMetadata(
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("sdkVersion") val sdkVersion: String = "1.0.0",
    @SerializedName("playerVersion") val playerVersion: String,
    @SerializedName("omVersion") val omVersion: String? = null,
    @SerializedName("userLocale") val userLocale: String = "en-US",
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
    @SerializedName("timezone") val timezone: String = TimeZone.getDefault().id,
    @SerializedName("mobileMetadata") val mobileMetadata: MobileMetadata
)
