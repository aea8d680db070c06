package unnamed

/**
 * Told when a banner view leaves view: detached, hidden, or its window hidden. The view itself
 * handles the return to view in `VelocityBannerAdView.updateBannerState`.
 */
interface BackgroundAwareListener {
    fun onEnterBackground()
}
