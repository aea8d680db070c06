package io.meltavan.sdk.fullscreen

import unnamed.Pinger

/**
 * Bills a companion click: pings the end card's click trackers, if any,
 * then runs the receiver's companion click callback.
 */
internal class BillCompanionClickReference(
    private val receiver: VideoSurfaceContent,
) : () -> Unit {
    override fun invoke() {
        val creative = receiver.creative.companion
        // A null creative or empty tracker list skips pinging; the companion callback runs either
        // way.
        if (creative != null && creative.clickTrackers.isNotEmpty()) {
            Pinger.pingUrls(
                creative.clickTrackers,
                receiver.loadConfig,
                receiver.networkName,
            )
        }
        receiver.onCompanionClick?.invoke()
    }
}
