package unnamed

/**
 * Factory that decides which [FullscreenAdLoader] to use.
 *
 *  * **Mock mode** – `adUnitId` or `vastOverrideUrl` starts with `mock://`
 *  * **Bidder service** – any non-mock adUnitId
 */
internal object AdLoaderFactory {

    fun createLoader(vastOverrideUrl: String?, adUnitId: String): FullscreenAdLoader {
        // Non-mock vastOverrideUrl is not supported for fullscreen preloading
        if (vastOverrideUrl != null && !vastOverrideUrl.startsWith("mock://")) {
            return FullscreenAdLoader({ loadVastOverrideUnsupported() })
        }
        // An explicit mock override wins over a mock adUnitId; a plain adUnitId never mocks.
        val mockSource = vastOverrideUrl ?: adUnitId.takeIf { it.startsWith("mock://") }
        return when {
            // Mock loading still pairs with a VlcFullscreenBidder factory.
            mockSource != null -> FullscreenAdLoader(MockBannerLoader(tag = mockSource)::load) { VlcFullscreenBidder() }
            else -> FullscreenAdLoader(BidderServiceLookup()::invoke)
        }
    }
}
