package io.meltavan.sdk.fullscreen

import com.google.gson.annotations.SerializedName

/**
 * Classifies who started the dismiss of a fullscreen ad.
 *
 * The `source` string is one of the `SOURCE_*` constants (kept as a String so the
 * analytics shape `{"source": str, "reason": str?}` round-trips losslessly).
 */
class DismissOrigin(
    @SerializedName("source")
    val source: String,
    @SerializedName("reason")
    val reason: String? = null,
) {
    /**
     * Stable source vocabulary for telemetry, plus shared instances for the
     * reason-less origins.
     */
    companion object {
        /** Player-initiated dismiss. */
        const val SOURCE_PLAYER: String = "player"
        /** The dismiss was started from outside the SDK. */
        const val SOURCE_EXTERNAL: String = "external"
        /** Emergency-close dismiss. */
        const val SOURCE_EMERGENCY_CLOSE: String = "emergency_close"
        /** The host was destroyed. */
        const val SOURCE_HOST_DESTROY: String = "host_destroy"
        /** SDK recovery path after a fatal error. */
        const val SOURCE_FATAL: String = "fatal"

        @JvmStatic
        val fatal: DismissOrigin = DismissOrigin(SOURCE_FATAL)
        @JvmStatic
        val emergencyClose: DismissOrigin = DismissOrigin(SOURCE_EMERGENCY_CLOSE)
        @JvmStatic
        val hostDestroy: DismissOrigin = DismissOrigin(SOURCE_HOST_DESTROY)
        @JvmStatic
        val external: DismissOrigin = DismissOrigin(SOURCE_EXTERNAL)

        /** The SDK finished the show (the ad was destroyed while presenting). */
        @JvmStatic
        fun sdkRequested(): DismissOrigin = hostDestroy

        /** Something outside the SDK finished the activity. */
        @JvmStatic
        fun finishedExternally(): DismissOrigin = external
    }

    override fun toString(): String {
        return "DismissOrigin(source=$source, reason=$reason)"
    }

    /**
     * Value equality on source and reason, so DismissOrigin(SOURCE_FATAL) equals fatal even though
     * it is a separate object; compare origins with ==, not ===.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DismissOrigin) return false

        if (source != other.source) return false
        if (reason != other.reason) return false

        return true
    }

    /**
     * Hashes the same two fields equals compares, with a null reason counting as 0; any field
     * added to equals must be added here too.
     */
    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + (reason?.hashCode() ?: 0)
        return result
    }
}
