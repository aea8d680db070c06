package io.meltavan.sdk.fullscreen

import com.google.gson.annotations.SerializedName

/**
 * Player boot diagnostics: boot stage flag plus timing and crash metadata.
 */
data class PlayerBoot(
    @SerializedName("stage")
    val stage: String,
    /** Timestamp of the `PAGE_STARTED` event. */
    @SerializedName("page_started_ms")
    val pageStartedMs: Long? = null,
    /**
     * Ms until the READY handshake arrived. When `stage == "handshake"`, values below
     * 1000ms are not counted as a valid handshake (see [isHandshakeValid]).
     */
    @SerializedName("handshake_ms")
    val handshakeMs: Long? = null,
    /** Ms until the first `PLAYER_RESPONSE` arrived. */
    @SerializedName("player_response_end_ms")
    val playerResponseEndMs: Long? = null,
    /** Ms until the player's READY handshake arrived. */
    @SerializedName("player_handshake_ms")
    val playerHandshakeMs: Long? = null,
    /** Activity-side watchdog snapshot. */
    @SerializedName("activity_watchdog")
    val activityWatchdog: ActivityWatchdogDiagnostic? = null,
    /** Renderer process diagnostic for the player WebView. */
    @SerializedName("renderer_process")
    val rendererProcess: RendererProcessDiagnostic? = null,
    /** Names the prior-attempt crash reason and stage that triggered a rebuild. */
    @SerializedName("rebuilt_after")
    val rebuiltAfter: RebuiltAfter? = null,
) {
    /**
     * Validates the handshake floor: in the `handshake` stage, `handshake_ms` must be
     * >= 1000ms. Other boot stages are not subject to this constraint.
     */
    fun isHandshakeValid(): Boolean {
        // Stages other than "handshake" pass regardless of timing, including when handshakeMs is
        // null.
        if (stage != "handshake") return true
        // A missing handshakeMs counts as 0 and fails. The floor is inclusive: 1000 passes, 999
        // fails.
        return (handshakeMs ?: 0L) >= 1000L
    }

    /** Player timing offsets. */
    class PlayerTiming(
        /** Ms until PLAYER_RESPONSE arrival. */
        val responseEndMs: Long,
        /** Ms until the handshake. */
        val handshakeMs: Long,
    ) {
        /**
         * PlayerTiming is a plain class, so equality comes only from this method; it compares both
         * offsets, and hashCode below must combine the same two values.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PlayerTiming) return false
            if (responseEndMs != other.responseEndMs) return false
            if (handshakeMs != other.handshakeMs) return false
            return true
        }

        override fun hashCode(): Int {
            var h = responseEndMs.hashCode()
            h = 31 * h + handshakeMs.hashCode()
            return h
        }

        override fun toString(): String {
            return "PlayerTiming(responseEndMs=$responseEndMs, handshakeMs=$handshakeMs)"
        }
    }

    /** Activity-side watchdog snapshot. */
    data class ActivityWatchdogDiagnostic(
        @SerializedName("visibility")
        val visibility: String? = null,
        @SerializedName("focus")
        val focus: Boolean? = null,
        @SerializedName("foreground")
        val foreground: Boolean? = null,
        @SerializedName("last_bridge_message")
        val lastBridgeMessage: String? = null,
        @SerializedName("elapsed_since_last_message_ms")
        val elapsedSinceLastMessageMs: Long? = null,
    )

    /**
     * Prior-attempt crash reason/stage that caused a rebuild.
     */
    class RebuiltAfter(
        /** Prior-attempt crash reason. */
        @SerializedName("reason")
        val reason: String,
        /** Prior-attempt boot stage. */
        @SerializedName("stage")
        val stage: String,
    ) {
        override fun toString(): String = "RebuiltAfter(reason=$reason, stage=$stage)"

        /**
         * Two rebuilds match only when both the prior reason and the prior stage are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RebuiltAfter) return false
            if (reason != other.reason) return false
            return stage == other.stage
        }

        override fun hashCode(): Int {
            var h = reason.hashCode()
            h = 31 * h + stage.hashCode()
            return h
        }
    }

    /** Optional fields are nullable for standalone diagnostic contexts. */
    class RendererProcessDiagnostic(
        @SerializedName("did_crash")
        val didCrash: Boolean? = null,
        @SerializedName("foreground")
        val foreground: Boolean,
        @SerializedName("last_bridge_message")
        val lastBridgeMessage: String? = null,
        @SerializedName("elapsed_since_last_message_ms")
        val elapsedSinceLastMessageMs: Long? = null,
    ) {
        /**
         * This is not a data class, so a new field must be added by hand to hashCode, equals and
         * toString alike, or equal objects could hash differently. Each null field contributes 0,
         * so an instance with every nullable field null hashes only on foreground.
         */
        override fun hashCode(): Int {
            var result = didCrash?.hashCode() ?: 0
            result = 31 * result + foreground.hashCode()
            result = 31 * result + (lastBridgeMessage?.hashCode() ?: 0)
            result = 31 * result + (elapsedSinceLastMessageMs?.hashCode() ?: 0)
            return result
        }

        /**
         * Field-by-field comparison mirroring hashCode above; didCrash null is treated as distinct
         * from false.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RendererProcessDiagnostic) return false
            if (didCrash != other.didCrash) return false
            if (foreground != other.foreground) return false
            if (lastBridgeMessage != other.lastBridgeMessage) return false
            if (elapsedSinceLastMessageMs != other.elapsedSinceLastMessageMs) return false
            return true
        }

        override fun toString(): String {
            return "RendererProcessDiagnostic(" +
                "didCrash=$didCrash, " +
                "foreground=$foreground, " +
                "lastBridgeMessage=$lastBridgeMessage, " +
                "elapsedSinceLastMessageMs=$elapsedSinceLastMessageMs)"
        }
    }

    companion object
}
