package unnamed

class MediaSourceFactory private constructor() {

    companion object {

        fun createSource(sourceUrl: String?): FullscreenAdLoader2 {

            // Checked first so synthetic keys never reach MockVastLoader.
            if (sourceUrl != null && sourceUrl.startsWith("synthetic-response://")) {
                return createSyntheticSource(sourceUrl)
            }

            return if (sourceUrl != null) {
                FullscreenAdLoader2(MockVastLoader(sourceUrl)) { VlcFullscreenBidder() }
            } else {
                // A null URL gets no adapter resolver.
                FullscreenAdLoader2(BidRequestCoroutine())
            }
        }

        fun createSyntheticSource(syntheticKey: String): FullscreenAdLoader2 {
            // Only "vlcBidder" resolves; any other network name yields a null adapter.
            val resolver: (String) -> Adapter? = { networkName ->
                when (networkName) {
                    "vlcBidder" -> VlcFullscreenBidder()
                    else -> null
                }
            }
            return FullscreenAdLoader2(SyntheticResponseFallback(syntheticKey), resolver)
        }
    }
}
