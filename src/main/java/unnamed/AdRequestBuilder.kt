/*
 * Assembles the request bodies the SDK sends for banner ads, native ads and initialization from
 * the caller's ad request, the SDK config and the session identifiers. Every builder calls
 * buildRequestMetadata, so each body gets device and version details read at call time, including
 * a fresh timestamp and timezone. Native requests also trim the conversation history to a remotely
 * configured length, and they pass through bidding tokens and any requested view heights.
 */
package unnamed

import android.content.Context
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.models.VelocityBannerAdRequest
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdViewRequest
import java.util.TimeZone

object AdRequestBuilder {

    /**
     * Width and height come from the ad size in dp, and so does the ad type, so a banner's type
     * always follows its chosen size.
     */
    fun buildBannerRequest(
        context: Context,
        adRequest: VelocityBannerAdRequest,
        sdkConfig: SdkConfig,
        userId: String?,
        sessionId: String,
        deviceToken: String?,
    ): AdRequestBody = AdRequestBody(
        appKey = sdkConfig.appKey,
        userId = userId,
        sessionId = sessionId,
        adUnitId = adRequest.adUnitId,
        adFormat = AdFormat.Banner,
        adType = adRequest.adSize.adType,
        additionalContext = adRequest.additionalContext,
        metadata = buildRequestMetadata(context, sdkConfig, deviceToken),
        adWidth = adRequest.adSize.widthDp,
        adHeight = adRequest.adSize.heightDp,
    )

    /**
     * Reports as player version the name of the directory that holds the cached player file; a
     * file in a directory named X gives X. It falls back to the SDK version when no bundle state
     * or file is cached.
     */
    fun buildRequestMetadata(context: Context, sdkConfig: SdkConfig, deviceToken: String?): RequestMetadata {
        val playerFile = PlayerBundleManager.stateHolder.state.get()?.cachedPlayerFile
        val playerVersion = playerFile?.parentFile?.name ?: SdkVersion.VERSION
        return RequestMetadata(
            platform = "android",
            sdkVersion = SdkVersion.VERSION,
            playerVersion = playerVersion,
            omVersion = OmidHelper.getOmidVersion(),
            userLocale = DeviceInfo.languageTag,
            timestamp = System.currentTimeMillis(),
            timezone = try {
                // Any exception here, including the null id that !! rejects, yields "UTC", so
                // metadata building never fails on timezone lookup.
                TimeZone.getDefault().id!!
            } catch (e: Exception) {
                "UTC"
            },
            mobileMetadata = MobileMetadata(
                bundleId = context.packageName,
                deviceToken = deviceToken,
                pluginType = sdkConfig.pluginType,
                pluginVersion = sdkConfig.pluginVersion,
                mediationName = sdkConfig.mediationName,
                mediationAdapterVersion = sdkConfig.mediationAdapterVersion,
                mediationSdkVersion = sdkConfig.mediationSdkVersion,
            ),
        )
    }

    /**
     * Unlike the ad builders, this carries no ad unit or format, only identity and metadata.
     */
    internal fun buildInitRequest(context: Context, sdkConfig: SdkConfig, userId: String?, sessionId: String, deviceToken: String?): InitRequest =
        InitRequest(
            appKey = sdkConfig.appKey,
            userId = userId,
            sessionId = sessionId,
            metadata = buildRequestMetadata(context, sdkConfig, deviceToken),
        )

    /**
     * History is trimmed to its last entries, with a default limit of 10: 25 entries with limit 10
     * keep the final 10, limits above Int.MAX_VALUE are clamped before conversion, and a null
     * history stays null. Heights are sent only for view requests and are otherwise null. A false
     * includePreliminaryText is sent as null rather than false.
     */
    fun buildNativeRequest(
        context: Context,
        velocityNativeAd: VelocityNativeAd,
        sdkConfig: SdkConfig,
        userId: String?,
        sessionId: String,
        deviceToken: String?,
        adType: AdType,
        biddingTokens: Map<String, String>,
    ): AdRequestBody = AdRequestBody(
        appKey = sdkConfig.appKey,
        userId = userId,
        sessionId = sessionId,
        prompt = velocityNativeAd.adRequest.prompt,
        aiResponse = velocityNativeAd.adRequest.aiResponse,
        conversationHistory = velocityNativeAd.adRequest.conversationHistory.let { history ->
            val maxLength = RemoteConfig.getLong(10L, "historyMaxLength")
            // A negative limit keeps the whole history
            if (maxLength >= 0L) history?.takeLast(maxLength.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) else history
        },
        additionalContext = velocityNativeAd.adRequest.additionalContext,
        adUnitId = velocityNativeAd.adRequest.adUnitId,
        adUnitDepth = velocityNativeAd.adUnitDepth,
        adHeights = (velocityNativeAd.adRequest as? VelocityNativeAdViewRequest)?.adViewHeights?.map { it.wireValue },
        adFormat = AdFormat.NativeAd,
        adType = adType,
        biddingTokens = biddingTokens,
        metadata = buildRequestMetadata(context, sdkConfig, deviceToken),
        includePreliminaryText = if (velocityNativeAd.adRequest.includePreliminaryText) true else null,
    )
}
