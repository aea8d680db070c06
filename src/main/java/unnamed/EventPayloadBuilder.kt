/*
 * Assembles an EventPayload for one analytics event from the event's own fields and load
 * configuration, device data in a TokenData, SDK configuration, session and user ids, static
 * device data and the ad player version. buildEvent reads these sources at call time, caps or
 * drops oversized fields and keeps view dimensions and density only when they are usable. It then
 * passes every value positionally into EventData. The only instance state is a lazily resolved
 * package name, computed once per builder.
 */
package unnamed

import io.meltavan.sdk.MeltaVan
import io.meltavan.sdk.SdkVersion
import io.meltavan.sdk.tools.GsonProvider

internal class EventPayloadBuilder {

    /**
     * Resolved on the first buildEvent call and cached for the instance's lifetime; if AppInfo is
     * not initialised at that moment, the empty string stays cached and the warning is logged only
     * once.
     */
    private val packageName: String by lazy {
        val name = AppInfo.packageName
        if (name == null) {
            VelocityLogger.warn("AppInfo", "AppInfo.getPackageName() called before init() — returning empty string")
        }
        name ?: ""
    }

    internal fun buildEvent(
        event: Event,
        tokenData: TokenData
    ): EventPayload {
        // May be null, in which case the app key and the plugin and mediation fields are all sent
        // as null.
        val sdkConfig = SdkConfig.instance
        // The merged map is built only when both sides are non-empty;
        // response genericParams override extras on key collision.
        val extras = event.extras
        val genericParams = event.loadConfig?.loadResult?.genericParams ?: emptyMap()
        // For example, extras {a=1, b=2} with genericParams {b=9} gives {a=1, b=9}; when both are
        // empty the field is null rather than an empty map.
        val mergedExtras: Map<String, String>? = when {
            extras.isEmpty() && genericParams.isEmpty() -> null
            extras.isEmpty() -> genericParams
            genericParams.isEmpty() -> extras
            else -> extras + genericParams
        }

        // Resolve event-specific values
        val ts = System.currentTimeMillis()
        val appKey: String? = sdkConfig?.appKey
        val pluginType: String? = sdkConfig?.pluginType
        val pluginVersion: String? = sdkConfig?.pluginVersion
        val mediationName: String? = sdkConfig?.mediationName
        val mediationAdapterVersion: String? = sdkConfig?.mediationAdapterVersion
        val mediationSdkVersion: String? = sdkConfig?.mediationSdkVersion
        val userId: String? = SdkInitializer.publisherUserId
        val sessionId: String = SessionIdGenerator.getSessionId()

        // Device data from the collected token
        val os: String = tokenData.os
        val osVersion: String = tokenData.osVersion
        val apiVersion: Int = tokenData.apiVersion
        val vpn: Boolean = tokenData.vpn
        val gaid: String? = tokenData.gaid
        val appset: String? = tokenData.appset
        val limitAdTracking: Boolean = tokenData.limitAdTracking
        val vuid: String = tokenData.vuid
        val doNotSell: Boolean? = tokenData.doNotSell
        val consent: Boolean? = tokenData.consent
        val isChildDirected: Boolean? = tokenData.isChildDirected
        val tcfConsentString: String? = tokenData.tcfConsentString
        val tcfAdditionalConsent: String? = tokenData.tcfAdditionalConsent
        val tcfGdprApplies: Boolean? = tokenData.tcfGdprApplies
        val volume: Int = tokenData.volume
        val timezone: String = tokenData.timezone
        val simOperator: String? = tokenData.simOperator
        val mobileNetworkCode: String? = tokenData.mobileNetworkCode
        val mobileCountryCode: String? = tokenData.mobileCountryCode
        val make: String = tokenData.make
        val model: String = tokenData.model
        val freeDiskSize: Long = tokenData.freeDiskSize
        val connectionType: String = tokenData.connectionType
        val cellularNetworkType: String? = tokenData.cellularNetworkType
        val carrier: String? = tokenData.carrier
        val bootTime: Long = tokenData.bootTime
        val appVersion: String = tokenData.appVersion
        val batteryLevel: Int = tokenData.batteryLevel
        val userAgent: String? = tokenData.userAgent
        val deviceRam: Long? = tokenData.deviceRam
        val sdkVersion: String = MeltaVan.sdkVersion
        val language: String = DeviceInfo.languageTag
        val appPackageName: String = packageName

        // Device static data from DeviceTokenManager
        val deviceStaticData: StaticTokenData? = DeviceTokenManager.deviceToken

        // Passed through as-is; null means the event carried no measured duration.
        val measuredDurationMs: Long? = event.duration
        val errorCode = event.errorCode
        // Capped at MAX_ERROR_REASON_LENGTH chars without splitting a surrogate pair.
        val errorReason: String? = event.errorReason?.let { reason ->
            if (reason.length > MAX_ERROR_REASON_LENGTH) {
                // The character at index 16383 is the last one kept; if it is a high surrogate,
                // the cut moves one earlier and the result is 16383 chars, so no orphaned half of
                // a pair is sent.
                val end = if (Character.isHighSurrogate(reason[MAX_ERROR_REASON_LENGTH - 1])) {
                    MAX_ERROR_REASON_LENGTH - 1
                } else {
                    MAX_ERROR_REASON_LENGTH
                }
                reason.substring(0, end)
            } else {
                reason
            }
        }

        val loadConfig = event.loadConfig
        val adUnitId = loadConfig?.adUnitId
        // The depth is reported only alongside a non-null ad unit id.
        val adUnitDepth = if (loadConfig != null && loadConfig.adUnitId != null) loadConfig.adUnitDepth else null
        // Each height is reduced to its wireValue, keeping the list order; no load config gives
        // null, not an empty list.
        val adViewHeights = loadConfig?.adViewHeights?.map { it.wireValue }
        val adFormat = loadConfig?.adFormat
        val adType = loadConfig?.adType
        // These come from the load result and are all null when the event has no load config or no
        // load result.
        val adTemplateId = loadConfig?.loadResult?.adTemplateId
        val networkName = event.name
        val requestId = loadConfig?.loadResult?.requestId
        val agentType = loadConfig?.loadResult?.agentType

        // The token's screen size is reported as the CSS viewport size.
        val viewportWidthCss: Int = tokenData.screenWidth
        val viewportHeightCss: Int = tokenData.screenHeight

        val omidSessionState = event.omidSession
        val resolvedOmidPartner: String? = omidSessionState?.label
        val resolvedPlayerVersion: String = restoredVersionOrDefault()
        // View dimensions are reported only when both are positive.
        val resolvedViewWidth: Int? = viewportWidthCss.takeIf { it > 0 && viewportHeightCss > 0 }
        val resolvedViewHeight: Int? = viewportHeightCss.takeIf { it > 0 && viewportWidthCss > 0 }
        // Density is reported only when positive and both view dimensions are present.
        val resolvedDpi: Float? =
            deviceStaticData?.displayDensity
                ?.takeIf { it > 0f }
                ?.takeIf { resolvedViewWidth != null && resolvedViewHeight != null }

        // The playback snapshot is encoded as JSON; it is dropped when encoding
        // fails or the result exceeds MAX_EXTRA_DATA_BYTES.
        val playbackSnapshot = event.playback
        val serializedExtraData: String? = playbackSnapshot?.let { snapshot ->
            val serialized: String? = try {
                GsonProvider.getGson().toJson(snapshot)
            } catch (cause: Exception) {
                VelocityLogger.log(
                    TAG,
                    "extra_data could not be encoded — dropped",
                    133,
                    cause
                )
                null
            }
            serialized?.takeIf { json ->
                val sizeBytes = json.toByteArray(Charsets.UTF_8).size
                if (sizeBytes > MAX_EXTRA_DATA_BYTES) {
                    VelocityLogger.log(
                        TAG,
                        "extra_data is ${sizeBytes} bytes (cap ${MAX_EXTRA_DATA_BYTES}) — dropped",
                        134
                    )
                    false
                } else true
            }
        }

        // Arguments are positional, so their order must match EventData's constructor exactly; the
        // platform is passed as a fixed literal and the playback snapshot travels as a JSON
        // string.
        val data = EventData(
            event.eventCode.code,
            ts,
            appKey,
            userId,
            sessionId,
            os,
            osVersion,
            apiVersion,
            vpn,
            gaid,
            appset,
            limitAdTracking,
            vuid,
            doNotSell,
            consent,
            isChildDirected,
            tcfConsentString,
            tcfAdditionalConsent,
            tcfGdprApplies,
            volume,
            timezone,
            simOperator,
            mobileNetworkCode,
            mobileCountryCode,
            "android",
            sdkVersion,
            language,
            make,
            model,
            freeDiskSize,
            connectionType,
            cellularNetworkType,
            carrier,
            bootTime,
            appPackageName,
            appVersion,
            batteryLevel,
            measuredDurationMs,
            errorCode,
            errorReason,
            pluginType,
            pluginVersion,
            mediationName,
            mediationAdapterVersion,
            mediationSdkVersion,
            adUnitId,
            adUnitDepth,
            adViewHeights,
            adFormat,
            adType,
            requestId,
            networkName,
            userAgent,
            deviceRam,
            adTemplateId,
            agentType,
            mergedExtras,
            resolvedPlayerVersion,
            resolvedOmidPartner,
            resolvedViewWidth,
            resolvedViewHeight,
            resolvedDpi,
            serializedExtraData
        )

        return EventPayload(data = data)
    }

    /**
     * Prefers the version PlayerBundleManager restored, then the name of the directory holding the
     * cached player file, then the bundled player version constant.
     */
    private fun restoredVersionOrDefault(): String =
        PlayerBundleManager.restoredVersion
            ?: PlayerBundleManager.stateHolder.state.get()?.cachedPlayerFile?.parentFile?.name
            ?: SdkVersion.BUNDLED_AD_PLAYER_VERSION

    companion object {
        private const val TAG = "EventPayloadBuilder"
        /**
         * Measured in UTF-8 bytes of the encoded playback JSON.
         */
        private const val MAX_EXTRA_DATA_BYTES = 2048
        /**
         * Measured in UTF-16 chars of the error reason.
         */
        private const val MAX_ERROR_REASON_LENGTH = 16384
    }
}
