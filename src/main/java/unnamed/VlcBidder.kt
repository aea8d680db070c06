/*
 * Holds the name vlcBidder and a Context-to-MediaFileCache factory, defaulting to its constructor.
 */
package unnamed

import android.content.Context

internal class VlcBidder(
    val clientFactory: (Context) -> MediaFileCache = ::MediaFileCache
) {
    val name: String = "vlcBidder"
}
