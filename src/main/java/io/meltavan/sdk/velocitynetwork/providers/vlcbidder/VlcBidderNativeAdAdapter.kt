/*
 * Turns a JSON ad payload string into a NativeAdExtended for the mediation layer. parseAdPayload
 * reads the JSON with the shared Gson instance into the flat VlcBidderNativeAdPayload, then passes
 * it to buildNativeAd. buildNativeAd fills both the NativeAd data and the NativeRenderModel from
 * the same payload fields under one generated id. Any exception on that path is logged and
 * returned as AdPayloadResult.Failure rather than thrown.
 */
package io.meltavan.sdk.velocitynetwork.providers.vlcbidder

import android.content.Context
import com.google.gson.annotations.SerializedName
import io.meltavan.sdk.mediation.AdPayloadResult
import io.meltavan.sdk.models.NativeAd
import io.meltavan.sdk.tools.GsonProvider
import java.util.UUID
import unnamed.AdVerification
import unnamed.ExceptionMessages
import unnamed.FlatAdVerification
import unnamed.FlatClickDestination
import unnamed.NativeAdExtended
import unnamed.NativeRenderModel
import unnamed.VelocityLogger

internal class VlcBidderNativeAdAdapter {

    /**
     * Gson matches JSON keys by the SerializedName values. Properties typed as nullable with a
     * null default are the ones buildNativeAd treats as optional.
     */
    internal data class VlcBidderNativeAdPayload(
        @SerializedName("id") val id: String,
        @SerializedName("title") val title: String,
        @SerializedName("description") val description: String,
        @SerializedName("callToAction") val callToAction: String,
        @SerializedName("advertiserName") val advertiserName: String,
        @SerializedName("sponsoredLabel") val sponsoredLabel: String,
        @SerializedName("badgeLabel") val badgeLabel: String,
        @SerializedName("advertiserIconUrl") val advertiserIconUrl: String,
        @SerializedName("largeImageUrl") val largeImageUrl: String? = null,
        @SerializedName("squareImageUrl") val squareImageUrl: String? = null,
        @SerializedName("clickUrl") val clickUrl: String,
        @SerializedName("impressionUrl") val impressionUrl: String,
        @SerializedName("adTemplateId") val adTemplateId: String? = null,
        @SerializedName("preliminaryText") val preliminaryText: String? = null,
        @SerializedName("expandButton") val expandButton: String? = null,
        @SerializedName("clickTracking") val clickTracking: List<String>? = null,
        @SerializedName("adVerifications") val adVerifications: List<FlatAdVerification>? = null,
    )

    /**
     * Being in the companion lets buildNativeAd be called on a payload without creating an adapter
     * instance.
     */
    companion object {

        /**
         * Copies the payload into NativeAdExtended. A missing clickTracking list becomes empty,
         * while adVerifications is handed to the mapper even when null. The flat payload's large
         * and square images become the "1.91:1" and "1:1" entries of the image map.
         */
        internal fun buildNativeAd(payload: VlcBidderNativeAdPayload): NativeAdExtended {

            // A fresh random UUID is made on each call, so building the same payload twice gives
            // two different ids. The value is shared by NativeAdExtended.id and
            // NativeRenderModel.instanceId so both refer to one ad instance.
            val requestId = UUID.randomUUID().toString()
            // Only images that are present get a key. For example, with only squareImageUrl set
            // the map is {"1:1": [url]}, and with neither set it is empty. NativeAd and the render
            // assets receive this same map.
            val images = buildMap<String, List<String>> {
                payload.largeImageUrl?.let { put("1.91:1", listOf(it)) }
                payload.squareImageUrl?.let { put("1:1", listOf(it)) }
            }
            // The impression URL goes into NativeAd and also becomes the single entry of
            // impressionTracking.
            return NativeAdExtended(
                data = NativeAd(
                    adId = payload.id,
                    title = payload.title,
                    description = payload.description,
                    callToAction = payload.callToAction,
                    advertiserName = payload.advertiserName,
                    badgeLabel = payload.badgeLabel,
                    advertiserIconUrl = payload.advertiserIconUrl,
                    imagesByAspectRatio = images,
                    clickUrl = payload.clickUrl,
                    impressionUrl = payload.impressionUrl,
                    preliminaryText = payload.preliminaryText,
                ),
                id = requestId,
                adTemplateId = payload.adTemplateId,
                clickTracking = payload.clickTracking.orEmpty(),
                impressionTracking = listOf(payload.impressionUrl),
                playerNative = NativeRenderModel(
                    instanceId = requestId,
                    adTemplateId = payload.adTemplateId,
                    assets = NativeRenderModel.Assets(
                        title = payload.title,
                        description = payload.description,
                        cta = payload.callToAction,
                        advertiserName = payload.advertiserName,
                        badgeLabel = payload.badgeLabel,
                        logoUrl = payload.advertiserIconUrl,
                        images = images,
                    ),
                    clickDestination = FlatClickDestination(url = payload.clickUrl),
                ),
                adVerifications = AdVerification.parseVerifications(payload.adVerifications),
            )
        }
    }

    internal fun parseAdPayload(context: Context, adPayload: String): AdPayloadResult<NativeAdExtended> {
        return try {
            val gson = GsonProvider.getGson()
            // Gson returns null for empty input, and the !! turns that into a
            // NullPointerException, which the catch below reports as a Failure.
            val payload = gson.fromJson(adPayload, VlcBidderNativeAdPayload::class.java)!!

            val nativeAdResult = buildNativeAd(payload)
            return AdPayloadResult.Success(nativeAdResult)
        } catch (e: Exception) {
            // The logged message names the adapter before the exception text, and the exception
            // itself is passed along with it.
            VelocityLogger.e(
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("VlcBidderNativeAdAdapter failed to parse ad payload: ")),
                e
            )
            // The Failure carries a shorter prefix than the log line. As the value of the
            // try/catch expression, it is what the function returns.
            AdPayloadResult.Failure(ExceptionMessages.appendExceptionMessage(e, StringBuilder("Failed to parse ad payload: ")))
        }
    }
}
