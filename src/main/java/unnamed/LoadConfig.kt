package unnamed

import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight

/**
 * What a load is for: format, unit and, once the auction and the network answered, what they
 * returned. Every event of the load carries it; the fields become the `ad_*`, `request_id`,
 * `ad_template_id`, `agent_type` and generic-param fields of the event.
 */
data class LoadConfig(
    val adFormat: AdFormat,
    val adType: AdType? = null,
    val adUnitId: String? = null,
    val adUnitDepth: Int? = null,
    val adViewHeights: List<VelocityNativeAdViewHeight>? = null,
    val loadResult: LoadResult? = null,
    val nativeRender: NativeRenderExtraData? = null,
) {
    /**
     * What the auction (requestId, genericParams, fullscreenStartWatchdogMs) and the winning
     * network (adTemplateId, agentType) returned for this load.
     */
    data class LoadResult(
        val requestId: String? = null,
        val genericParams: Map<String, String> = emptyMap(),
        val adTemplateId: String? = null,
        val agentType: String? = null,
        val fullscreenStartWatchdogMs: Long? = null,
    )

    /**
     * Returns a copy whose loadResult adds [result] to the current one: each field [result] sets
     * (non-null, or non-empty generic params) replaces the current value, the others are kept.
     */
    fun mergeLoadResult(result: LoadResult): LoadConfig {
        val current = loadResult ?: return copy(loadResult = result)
        return copy(
            loadResult = LoadResult(
                requestId = result.requestId ?: current.requestId,
                genericParams = result.genericParams.ifEmpty { current.genericParams },
                adTemplateId = result.adTemplateId ?: current.adTemplateId,
                agentType = result.agentType ?: current.agentType,
                fullscreenStartWatchdogMs = result.fullscreenStartWatchdogMs ?: current.fullscreenStartWatchdogMs,
            ),
        )
    }
}
