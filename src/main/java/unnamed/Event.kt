/*
 * Models telemetry and log events as a sealed hierarchy: each subtype fixes its EventCode and
 * passes only the fields it uses to the base constructor, so the other fields stay null. The
 * playback payload is normalized so that an empty ExtraData is stored as null, which lets readers
 * test for presence with a plain null check. The final toString builds one "Event(key=value, ...)"
 * line from the non-null fields in a fixed order, and every subtype shares that format.
 */
package unnamed

import io.meltavan.sdk.fullscreen.OmidSessionState

sealed class Event(
    val eventCode: EventCode,
    val loadConfig: LoadConfig? = null,
    val name: String? = null,
    open val duration: Long? = null,
    open val errorCode: Int? = null,
    open val errorReason: String? = null,
    val extras: Map<String, String> = SessionGenericParams.genericParams,
    val action: EventType? = null,
    val omidSession: OmidSessionState? = null,
    playback: ExtraData? = null,
) {
    // An empty payload is stored as null.
    val playback: ExtraData? =
        playback?.takeUnless { it.isEmpty() }

    /**
     * Carries only an error code and reason; overriding the open properties makes them part of the
     * data class's equals and copy.
     */
    data class SdkLogError(
        override val errorCode: Int? = null,
        override val errorReason: String? = null
    ) : Event(EventCode.SDK_LOG_ERROR, errorCode = errorCode, errorReason = errorReason)

    /**
     * extraData is passed on as playback, so an empty extraData becomes a null playback while
     * extraData itself keeps the empty value.
     */
    data class SdkLogWarning(
        override val errorCode: Int? = null,
        override val errorReason: String? = null,
        val extraData: ExtraData? = null
    ) : Event(EventCode.SDK_LOG_WARNING, errorCode = errorCode, errorReason = errorReason, playback = extraData)

    /**
     * Both loadConfig and action are required here, so toString always prints the load details and
     * names the event by its action rather than by its class.
     */
    class GenericEvent(
        eventCode: EventCode,
        loadConfig: LoadConfig,
        name: String? = null,
        duration: Long? = null,
        errorCode: Int? = null,
        errorReason: String? = null,
        action: EventType,
        omidSession: OmidSessionState? = null,
        playback: ExtraData? = null,
    ) : Event(
        eventCode,
        loadConfig,
        name,
        duration,
        errorCode,
        errorReason,
        action = action,
        omidSession = omidSession,
        playback = playback,
    )

    /**
     * As a singleton, its extras default is evaluated once, when the object is first initialized,
     * not once per use.
     */
    object InitApi : Event(EventCode.INIT_API)

    data class InitCallbackSuccess(
        override val duration: Long,
    ) : Event(EventCode.INIT_CALLBACK_SUCCESS,duration = duration)

    data class InitCallbackFailed(
        override val duration: Long,
        override val errorCode: Int? = null,
        override val errorReason: String? = null
    ) : Event(EventCode.INIT_CALLBACK_FAILED, duration = duration, errorCode = errorCode, errorReason = errorReason)

    /**
     * The download details are wrapped in ExtraData so that toString prints them in its
     * playerDownload section.
     */
    data class PlayerDownloadSuccess(
        override val duration: Long,
        val playerDownload: PlayerDownloadExtraData,
    ) : Event(
        eventCode = EventCode.AD_PLAYER_DOWNLOAD_SUCCESS,
        duration = duration,
        playback = ExtraData(
            playerDownload = playerDownload
        )
    )

    data class PlayerDownloadFailed(
        override val duration: Long,
        val playerDownload: PlayerDownloadExtraData,
    ) : Event(
        eventCode = EventCode.AD_PLAYER_DOWNLOAD_FAILED,
        duration = duration,
        playback = ExtraData(
            playerDownload = playerDownload
        )
    )

    final override fun toString(): String {
        // A set action takes priority over the class name; InitApi has no action and so prints as
        // "InitApi".
        val actionStr = action?.name ?: this::class.simpleName
        val parts = mutableListOf<Pair<String, Any>>()
        parts.add("event" to "$actionStr [${eventCode.code}]")
        loadConfig?.let { lc ->
            parts.add("adFormat" to lc.adFormat)
            lc.adType?.let { parts.add("adType" to it) }
            // adUnitDepth is printed only when adUnitId is present.
            lc.adUnitId?.let {
                parts.add("adUnitId" to it)
                lc.adUnitDepth?.let { depth -> parts.add("adUnitDepth" to depth) }
            }
            lc.loadResult?.requestId?.let { parts.add("requestId" to it) }
            lc.adViewHeights?.let { heights ->
                parts.add("adViewHeights" to heights.map { it.wireValue })
            }
        }
        name?.let { parts.add("name" to it) }
        // A duration of 1200 is printed as "duration=1200ms".
        duration?.let { parts.add("duration" to "${it}ms") }
        loadConfig?.loadResult?.adTemplateId?.let { parts.add("adTemplateId" to it) }
        loadConfig?.loadResult?.agentType?.let { parts.add("agentType" to it) }
        errorCode?.let { parts.add("errorCode" to it) }
        errorReason?.let { parts.add("errorReason" to it) }
        omidSession?.let { parts.add("omidSession" to it.label) }
        playback?.mediaCache?.let { mc ->
            parts.add("mediaCache" to "${mc.outcome}/${mc.sizeBytes ?: "unknown"}B")
        }
        playback?.playerDownload?.let { pd ->
            val size = pd.sizeBytes?.let { "/${it}B" } ?: ""
            parts.add("playerDownload" to "v${pd.version} ${pd.outcome}$size")
        }
        playback?.fit?.let { fit ->
            parts.add("fit" to "${fit.issue} [${fit.detail}]")
        }
        // A non-empty fallback chain is appended after the effective template.
        playback?.nativeRender?.let { n ->
            val chain = if (n.fallbackReasons.isEmpty()) "" else " ${n.fallbackReasons}"
            parts.add("nativeRender" to "${n.serverTemplateId}->${n.effectiveTemplateId}@${n.effectiveHeight}$chain")
        }
        // Dismiss source, followed by "/reason" when a reason is present.
        playback?.dismiss?.let { d ->
            val reason = d.reason?.let { "/$it" } ?: ""
            parts.add("dismiss" to "${d.source}$reason")
        }
        playback?.playerBoot?.let { pb ->
            parts.add("playerBoot" to "${pb.stage} page=${pb.pageStartedMs}ms handshake=${pb.handshakeMs}ms player=${pb.playerHandshakeMs}ms")
        }
        // Each pair is rendered as key=value and the pairs are joined with ", ", so the result
        // reads "Event(event=..., adFormat=...)".
        return "Event(${parts.joinToString(", ") { (k, v) -> "$k=$v" }})"
    }
}
