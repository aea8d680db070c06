package io.meltavan.sdk.fullscreen

import unnamed.Pinger

/**
 * Bills a click on a fullscreen ad: pings its trackers, if any, then runs
 * [BaseFullscreenAd.onClick].
 */
internal class BillClickReference(
    private val receiver: BaseFullscreenAd,
) : () -> Unit {
    override fun invoke() {
        // An empty tracker list skips pinging; onClick runs either way.
        if (receiver.getClickTrackers().isNotEmpty()) {
            Pinger.pingUrls(
                receiver.getClickTrackers(),
                receiver.loadConfig,
                receiver.networkName,
            )
        }
        receiver.onClick?.invoke()
    }
}
