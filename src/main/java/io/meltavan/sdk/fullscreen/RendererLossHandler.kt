package io.meltavan.sdk.fullscreen

import android.os.SystemClock
import unnamed.AdEventFactory
import unnamed.EventReporter
import unnamed.EventType
import unnamed.ExtraData
import unnamed.LoadConfig
import unnamed.RendererLossExtraData
import unnamed.SdkLogger

/**
 * Tracks the renderer losses of one fullscreen ad and reports them as PlayerRendererLost load
 * events.
 */
internal class RendererLossHandler(private val loadConfig: LoadConfig, private val networkName: String, private val tag: String) {
    /* A detected renderer loss and the context reported with it. */
    internal data class Loss(
        val attempt: Int,
        val didCrash: Boolean?,
        val foreground: Boolean,
        val restore: String,
        val positionMs: Long?,
        val playerBoot: PlayerBoot?,
        /* SystemClock.uptimeMillis at detection; the reported offset is measured from it. */
        val lostAtUptimeMs: Long,
    )

    var attempts = 0
    var lastLoss: Loss? = null
    /* The loss waiting for its close-path decision; cleared when the decision runs. */
    var pendingLoss: Loss? = null
    var lossReported = false
    var finished = false
    var attached = false
    var paused = false

    /* Set once the close decision has run; it runs at most once. */
    var closing = false
    var lastDurationMs: Double? = null

    fun hasAttempts(): Boolean = attempts > 0

    /* The close decision for a renderer loss. Reports [loss] (else the pending, else the last known
       loss) as "closed" when the ad closes after the impression, otherwise as "failed". */
    fun resolveLoss(closeAfterImpression: Boolean, cause: String, loss: Loss?) {
        if (closing) return
        // Set before the target lookup, so a later call does nothing even when this one found no
        // loss to report.
        closing = true
        // Precedence is the given loss, then the pending one, then the last known; with none,
        // nothing is reported.
        val target = loss ?: pendingLoss ?: lastLoss ?: return
        pendingLoss = null
        val recovery = if (closeAfterImpression) {
            SdkLogger.log(tag, "ad cannot continue after renderer loss ($cause) \u2014 closing after the impression", 169)
            "closed"
        } else {
            "failed"
        }
        // `afterImpression` mirrors closeAfterImpression, so a "closed" report is after the impression
        // and a "failed" one is not.
        reportLoss(target, recovery, closeAfterImpression, cause)
    }

    internal fun reportLoss(loss: Loss, recovery: String, afterImpression: Boolean, reason: String) {
        val data = RendererLossExtraData(outcome = recovery, attempt = loss.attempt, didCrash = loss.didCrash, foreground = loss.foreground, afterImpression = afterImpression, restore = loss.restore, positionMs = loss.positionMs)
        // Example: lost at 5,000 ms uptime and reported at 5,750 gives an offset of 750; the
        // offset never goes below zero, and a null event is skipped.
        val event = AdEventFactory.createLoadEvent(eventType = EventType.PlayerRendererLost, loadConfig = loadConfig, networkName = networkName, elapsedMs = (SystemClock.uptimeMillis() - loss.lostAtUptimeMs).coerceAtLeast(0), errorReason = reason, extraData = ExtraData(playerBoot = loss.playerBoot, rendererLoss = data)) ?: return
        EventReporter.report(event)
    }

    companion object
}
