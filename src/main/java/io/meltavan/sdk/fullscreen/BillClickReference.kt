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
        if (receiver.getRewardTrackers().isNotEmpty()) {
            Pinger.pingUrls(
                receiver.getRewardTrackers(),
                receiver.loadConfig,
                receiver.networkName,
            )
        }
        receiver.onClick?.invoke()
    }
}
