/*
 * Turns a JSON ad payload string into a native ad result. It deserializes the payload and collects
 * device signals from the application context. Both are mapped into a NativeAdExtended and wrapped
 * in Success, and parse failures become a logged Failure.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.mediation.AdPayloadResult
import io.meltavan.sdk.models.AdPayload
import io.meltavan.sdk.tools.GsonProvider

class AdPayloadParser {

    internal fun parseAdPayload(context: Context, adPayload: String): AdPayloadResult<NativeAdExtended> {
        return try {
            val payload = GsonProvider.getGson().fromJson(adPayload, AdPayload::class.java)!!
            val ctx = context.applicationContext

            val deviceSignals = DeviceSignals.collect(ctx)

            val nativeAd = NativeAdMapper.parseNativeAd(payload, deviceSignals)

            AdPayloadResult.Success(nativeAd)
        } catch (e: AdErrorResult) {
            // Error code 2014 is rethrown to the caller; every other AdErrorResult is logged and
            // converted to a Failure.
            if (e.error.code == 2014) throw e
            SdkLogger.instance.log(null, "VlcBidderNativeAdAdapter failed to parse ad payload: ${e.message}", 27, e)
            AdPayloadResult.Failure("Failed to parse ad payload: ${e.message}")
        } catch (e: Exception) {
            SdkLogger.instance.log(null, "VlcBidderNativeAdAdapter failed to parse ad payload: ${e.message}", 27, e)
            AdPayloadResult.Failure("Failed to parse ad payload: ${e.message}")
        }
    }
}
