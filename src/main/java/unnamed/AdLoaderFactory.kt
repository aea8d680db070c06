package unnamed

/**
 * Factory that decides which [FullscreenAdLoader2] to use.
 *
 *  * **Mock mode** – `adUnitId` or `vastOverrideUrl` starts with `mock://`
 *  * **Bidder service** – any non-mock adUnitId
 */
internal object AdLoaderFactory {

    fun createLoader(vastOverrideUrl: String?, adUnitId: String): FullscreenAdLoader2 {
        // Non-mock vastOverrideUrl is not supported for fullscreen preloading
        if (vastOverrideUrl != null && !vastOverrideUrl.startsWith("mock://")) {
            return FullscreenAdLoader2(VastOverrideUnsupportedLoader())
        }
        // An explicit mock override wins over a mock adUnitId; a plain adUnitId never mocks.
        val mockSource = vastOverrideUrl ?: adUnitId.takeIf { it.startsWith("mock://") }
        return when {
            // Mock loading still pairs with a VlcFullscreenBidder factory.
            mockSource != null -> FullscreenAdLoader2(MockBannerLoader(vastOverrideUrl = mockSource)) { VlcFullscreenBidder() }
            else -> FullscreenAdLoader2(BidderServiceLookup())
        }
    }
}
