/*
 * Decides how an ad navigation leaves the WebView. openExternal sends non-target URLs through
 * opener, which by default is openUrl: that resolves an ad source from the default config and
 * hands off to WebOpener. A successful open either bills or logs why it was not counted, and a
 * failed open is logged and returns false. logOpen shares one rate limiter across its warning
 * codes.
 */
package io.meltavan.sdk.fullscreen

import android.content.Context
import unnamed.AdSourceResolver
import unnamed.AdsConfig
import unnamed.RateLimiter
import unnamed.VelocityLogger
import unnamed.WebOpener

/**
 * Opens an ad navigation outside the WebView: click-through targets are only reported,
 * anything else is handed to the opener and billed through [bill] only when the decision
 * counts it.
 */
internal object NavigationOpener {

    fun openExternal(
        context: Context,
        url: String,
        decision: NavigationClickPolicy.Decision,
        eventLogger: RateLimiter?,
        opener: (Context, String) -> Boolean = { ctx, target -> openUrl(eventLogger, ctx, target) },
        bill: () -> Unit,
    ): Boolean {
        // A click-through target never reaches the opener and returns false, so the caller sees it
        // as not opened whatever the decision says.
        NavigationClickPolicy.clickTarget(url)?.let { match ->
            ClickReporter.report(match, ClickReporter.ReportKind.CLICK_THROUGH, null, eventLogger)
            return false
        }
        // The scheme is used only in log messages.
        val scheme = NavigationClickPolicy.schemeOf(url) ?: "<none>"
        return if (opener(context, url)) {
            // Billing happens only after the opener succeeded. An uncounted open logs code 173
            // when the touch's allowance was already spent, and 177 for any other reason.
            when {
                decision.counted -> bill()
                decision.reason == "allowanceSpent" ->
                    logOpen(
                        eventLogger,
                        code = 173,
                        message = "ad navigation opened after this touch already counted its " +
                            "click (scheme=$scheme) — not counted",
                    )
                else ->
                    logOpen(
                        eventLogger,
                        code = 177,
                        message = "ad open without a tap (scheme=$scheme, " +
                            "reason=${decision.reason}) " +
                            "— opened, not counted",
                    )
            }
            true
        } else {
            logOpen(
                eventLogger,
                code = 174,
                message = "ad navigation could not be opened (scheme=$scheme, " +
                    "reason=${decision.reason}) — no click counted",
            )
            false
        }
    }

    fun openUrl(eventLogger: RateLimiter?, ctx: Context, target: String): Boolean {
        val source = AdSourceResolver.resolve(AdsConfig.DEFAULT)
        return WebOpener.openUrl(ctx, target, source, eventLogger)
    }

    private fun logOpen(eventLogger: RateLimiter?, code: Int, message: String) {
        // A null limiter makes this true, so the message is logged with its code. Only an explicit
        // false from tryAcquire downgrades it to an info line.
        if (eventLogger?.tryAcquire(code) != false) {
            VelocityLogger.log("NavigationOpener", message, code = code)
        } else {
            VelocityLogger.info("NavigationOpener", "$message (warning rate-limited)")
        }
    }

}
