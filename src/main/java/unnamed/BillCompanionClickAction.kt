package unnamed

import io.meltavan.sdk.fullscreen.VideoSurfaceContent

/**
 * Companion click of a [VideoSurfaceContent]: pings the companion's click trackers, if any,
 * then runs the content's companion click callback.
 */
internal class BillCompanionClickAction(private val receiver: VideoSurfaceContent) : Function0<Unit> {
  override fun invoke() {
        val companion = receiver.creative.companion
        // Trackers are pinged only when a companion exists. The click callback runs either way.
        if (companion != null && companion.clickTrackers.isNotEmpty()) {
            Pinger.pingUrls(companion.clickTrackers, receiver.loadConfig, receiver.networkName)
        }
        receiver.onCompanionClick?.invoke()
  }
}
