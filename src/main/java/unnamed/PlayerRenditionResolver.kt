/*
 * Turns renditions into the ordered list of maps the player receives. A rendition whose localPath
 * file passes fileExists is registered on playerView by file name and given an appassets
 * interceptor URL marked cached. Every other rendition keeps its network URL. Optional metadata
 * keys are added only when non-null.
 */
package unnamed

import io.meltavan.sdk.fullscreen.AdPlayerWebView
import java.io.File

internal object PlayerRenditionResolver {
    private const val TAG = "PlayerRenditionResolver"

    // Renditions whose pre-cached file still exists are served through the player's
    // asset interceptor URL; the rest stream from the network.
    fun resolveRenditions(
        renditions: List<MediaRendition>,
        playerView: AdPlayerWebView,
        fileExists: (File) -> Boolean = { it.isFile },
    ): ArrayList<Map<String, Any?>> =
        renditions.mapTo(ArrayList(renditions.size)) { rendition ->
            val localFile = rendition.localPath?.let(::File)?.takeIf(fileExists)
            // Insertion order puts url first, then cached, then the metadata keys.
            val entry = LinkedHashMap<String, Any?>()
            if (localFile != null) {
                val originalUrl = rendition.url
                // Keyed by bare file name, the last segment of the interceptor URL, so a later
                // rendition with the same name replaces the earlier entry.
                playerView.localFiles[localFile.name] = localFile
                if (originalUrl != null) {
                    playerView.originalUrls[localFile.name] = originalUrl
                }
                val interceptorUrl = "https://appassets.androidplatform.net/media/${localFile.name}"
                VelocityLogger.sdkInfo(TAG, "player rendition URL: $interceptorUrl (intercepted from cache)")
                entry["url"] = interceptorUrl
                entry["cached"] = true
            } else {
                // Only warns when a path was set but its file is gone; never-cached renditions log
                // nothing.
                if (rendition.localPath != null) {
                    VelocityLogger.sdkWarn(
                        tag = TAG,
                        message = "pre-cached media missing at show time " +
                            "— streaming from network",
                        code = 139,
                    )
                }
                // A null rendition URL is stored as a null "url" entry.
                entry["url"] = rendition.url
            }
            rendition.bitrateKbps?.let { entry["bitrateKbps"] = it }
            rendition.width?.let { entry["width"] = it }
            rendition.height?.let { entry["height"] = it }
            rendition.fps?.let { entry["fps"] = it }
            rendition.codec?.let { entry["codec"] = it }
            entry
        }
}
