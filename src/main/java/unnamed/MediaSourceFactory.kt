/*
 * Picks one of three FullscreenAdLoader setups from an optional URL: a synthetic key, a mock VAST
 * URL, or a live bid request when the URL is null.
 */
package unnamed

class MediaSourceFactory private constructor() {

    companion object {

        fun createSource(sourceUrl: String?): FullscreenAdLoader {

            // The synthetic prefix is checked first, so such a URL never reaches the VAST path.
            if (sourceUrl != null && sourceUrl.startsWith("synthetic-response://")) {
                return createSyntheticSource(sourceUrl)
            }

            return if (sourceUrl != null) {
                FullscreenAdLoader({ MockVastLoader(sourceUrl).load() }) { VlcFullscreenBidder() }
            } else {
                FullscreenAdLoader({ request -> BidRequestCoroutine(request)() })
            }
        }

        fun createSyntheticSource(syntheticKey: String): FullscreenAdLoader {
            // Only "vlcBidder" maps to an adapter; any other network name resolves to null.
            val resolver: (String) -> Adapter? = { networkName ->
                when (networkName) {
                    "vlcBidder" -> VlcFullscreenBidder()
                    else -> null
                }
            }
            return FullscreenAdLoader({ request -> SyntheticResponseFallback(syntheticKey).resolve(request) }, resolver)
        }
    }
}
