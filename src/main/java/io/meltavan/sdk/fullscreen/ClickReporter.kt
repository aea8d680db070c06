package io.meltavan.sdk.fullscreen

import unnamed.BlockedClickExtraData
import unnamed.ExtraData
import unnamed.RateLimiter
import unnamed.VelocityLogger

/**
 * Reports an ad click to a blocked scheme (see [NavigationClickPolicy.BLOCKED_CLICK_SCHEMES]): a warning
 * that carries a [BlockedClickExtraData], rate-limited per limiter, and an info line once the limit is
 * reached.
 */
internal object ClickReporter {

    /** Where the blocked click came from; [label] goes into the report's `origin`. */
    enum class ReportKind(val label: String) {
        CLICK_THROUGH("clickThrough"),
        MAIN("main"),
        FRAME("frame"),
        NEW_WINDOW("newWindow"),
        OPEN("open"),
    }

    private const val TAG = "ClickReporter"
    private const val CODE = 172

    fun report(scheme: String, kind: ReportKind, tap: Boolean?, limiter: RateLimiter?) {
        val message = "ad click to blocked scheme '$scheme' (${kind.label}) — not opened"
        if (limiter?.tryAcquire(CODE) != false) {
            VelocityLogger.log(
                TAG,
                message,
                CODE,
                extras = ExtraData(blockedClick = BlockedClickExtraData(scheme, kind.label, tap)),
            )
        } else {
            VelocityLogger.info(TAG, "$message (warning rate-limited)")
        }
    }
}
