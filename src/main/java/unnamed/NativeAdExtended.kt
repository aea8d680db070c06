package unnamed

import io.meltavan.sdk.models.NativeAd

/**
 * Wraps a [NativeAd] with the SDK's extended data.
 * Allows protocol to extract SDK-specific tracking URLs.
 */
internal data class NativeAdExtended(
    val data: NativeAd,
    val id: String,
    val adTemplateId: String?,
    val agentType: String? = null,
    val clickTracking: List<String> = emptyList(),
    val impressionTracking: List<String> = emptyList(),
    val playerNative: NativeRenderModel,
    val video: AdResponse.VideoResponse? = null,
    val adVerifications: List<AdVerification> = emptyList()
)
