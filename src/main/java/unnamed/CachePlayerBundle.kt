package unnamed

import io.meltavan.sdk.tools.GsonProvider
import java.io.File

/**
 * Downloads the Velocity player HTML into the cache directory for version
 * [bundleVersion].  The download is written to a pending directory first and
 * then published into the cache directory.
 *
 * @return the size in bytes of the downloaded player HTML.
 */
internal class CachePlayerBundle(
    private val owner: PlayerDownloader,
    private val bundleVersion: String,
    private val playerHtml: String,
    private val config: String,
    private val bundleSize: Int,
) {
    operator fun invoke(): Long {
        val cacheDirectory = File(owner.cacheRoot, bundleVersion)
        PlayerDownloader.ensureDirectory(owner.cacheRoot, bundleVersion)
        val pendingRoot = File(owner.cacheRoot, ".pending").also {
            PlayerDownloader.ensureDirectory(it, bundleVersion)
            owner.deleteStaleDirs(it)
        }
        val pendingDirectory = PlayerDownloader.createPendingDir(pendingRoot, bundleVersion)

        try {
            val htmlFile = File(pendingDirectory, "velocity_player.html")
            owner.downloadBundle(htmlFile, playerHtml, bundleVersion)
            // Verification runs before metadata and publishing, so a bundle that fails the check
            // is never published.
            owner.verifyBundle(htmlFile, config, bundleVersion)
            // Read before publishing, since the finally block removes the pending directory.
            val downloadedBundleSize = htmlFile.length()

            val meta = PlayerDownloader.Meta(config, bundleSize)
            // Metadata goes into the pending directory so it is published together with the HTML.
            PlayerDownloader.writeFileDurably(
                File(pendingDirectory, "meta.json"),
                GsonProvider.getGson().toJson(meta).toByteArray(Charsets.UTF_8),
                bundleVersion,
            )

            owner.publishAtomically(
                pendingDirectory,
                cacheDirectory,
                bundleVersion,
                config,
            )
            VelocityLogger.info(
                "PlayerBundleCache",
                "player bundle v$bundleVersion cached successfully",
            )
            return downloadedBundleSize
        } finally {
            // Runs on success and failure alike, so a failed download does not leave its pending
            // directory behind.
            pendingDirectory.deleteRecursively()
        }
    }
}
