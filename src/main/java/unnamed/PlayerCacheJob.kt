/*
 * Downloads one player bundle version, then looks it up in the cache by version and hash. If
 * found, it tries to adopt it through PlayerBundleManager's state holder under this job's ticket.
 * Adoption clears the cached MRAID shim and evicts older versions. Failures are mapped to a reason
 * and reported with the elapsed time. The in-flight slot is then released, and any config queued
 * meanwhile is started.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import io.meltavan.sdk.models.PlayerConfig
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class PlayerCacheJob(
    private val downloader: PlayerDownloader,
    private val config: PlayerConfig,
    private val ticket: Long,
    private val source: String,
    private val token: PlayerBundleManager.DownloadTicket,
    private val context: Context,
) {
    suspend fun run() {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the durations reported
        // below.
        val startedElapsedMs = SystemClock.elapsedRealtime()
        try {
            // Only the fetched file's size is kept, for the completion event; the directory to
            // adopt comes from the cache lookup that follows.
            val sizeBytes: Long =
                downloader.fetchBundle(
                    config.version,
                    config.playerUrl,
                    config.playerSha256,
                    config.bridgeApiVersion,
                ).length()
            PlayerBundleManager.trackDownloadCompleted(config.version, startedElapsedMs, sizeBytes)
            val dir = downloader.getCachedBundle(config.version, config.playerSha256)
            if (dir != null) {
                // The holder refuses the directory when this download's ticket is no longer current.
                if (PlayerBundleManager.stateHolder.updateFileIfId(ticket, dir)) {
                    // Shim clearing and eviction happen only on adoption; a superseded download
                    // leaves both untouched.
                    PlayerBundleManager.cachedMraidShim = null
                    downloader.evictOldVersions(config.version)
                    Logger.i("PlayerBundleManager", "player v${config.version} downloaded and cached ($source)")
                } else {
                    Logger.i(
                        "PlayerBundleManager",
                        "player v${config.version} downloaded but superseded — not adopted",
                    )
                }
            } else {
                Logger.i(
                    "PlayerBundleManager",
                    "player v${config.version} downloaded but not adopted — bundled asset will be used",
                )
            }
        } catch (e: AdException) {
            // This when has no else branch, so every AdException subtype needs a reason here
            // or it will not compile.
            val reason =
                when (e) {
                    is AdException.WrappedAdException -> CacheResultReason.DOWNLOAD_FAILED
                    is AdException.ValidationAdException -> CacheResultReason.SIZE_CAP
                    is AdException.MessageAdException -> CacheResultReason.HASH_MISMATCH
                    is AdException.CauseAdException -> CacheResultReason.WRITE_FAILED
                }
            // Duration counts from job start: started at 10000 ms elapsed and failing at 12500 ms
            // gives 2500.
            EventReporter.report(
                Event.PlayerDownloadFailed(
                    SystemClock.elapsedRealtime() - startedElapsedMs,
                    PlayerDownloadExtraData(config.version, reason.wireName, null),
                ),
            )
            Logger.i(
                "PlayerBundleManager",
                "player v${config.version} not adopted (${e.javaClass.simpleName}) — bundled asset will be used",
            )
        } catch (e: Exception) {
            // Cancellation of this job ends it; any other failure is reported as unexpected.
            currentCoroutineContext().ensureActive()
            EventReporter.report(
                Event.PlayerDownloadFailed(
                    SystemClock.elapsedRealtime() - startedElapsedMs,
                    PlayerDownloadExtraData(config.version, CacheResultReason.UNEXPECTED.wireName, null),
                ),
            )
            Logger.e(
                "PlayerBundleManager",
                "unexpected failure caching player v${config.version}: ${e.message}",
                132,
                e,
            )
        } finally {
            // Release the slot only while it still holds this download's token.
            PlayerBundleManager.inFlightDownload.compareAndSet(token, null)
        }
        // Start a config queued while this download ran, unless it carries this download's ticket.
        val current = PlayerBundleManager.stateHolder.state.get()
        // This runs after the finally block, so the slot is already free when the next download is
        // requested. It is skipped when ensureActive throws on cancellation, or when a Throwable
        // that is not an Exception escapes.
        val pending = current.config
        if (pending != null && current.generation != ticket) {
            PlayerBundleManager.downloadPlayer(
                pending,
                context,
                "queued behind v${config.version} download",
                current.generation,
            )
        }
    }
}
