package unnamed

import android.content.Context
import android.os.SystemClock
import io.meltavan.sdk.models.PlayerConfig
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the player page the WebViews serve: the cached bundle of the init response's player
 * config when one is downloaded and verified (SHA-256), else the bundled asset
 * (assets/velocity_player.html).
 *
 * Each init starts a new generation in [stateHolder]. A download adopts its file only while its
 * generation (ticket) is still current, so a late download never replaces a newer config's
 * player. One download runs at a time; a config set meanwhile is started when it ends.
 */
internal object PlayerBundleManager {

    /** Application context of the last init; used to re-resolve the player after a failed read. */
    @Volatile
    var appContext: Context? = null

    /** Current generation, config and adopted player file. */
    val stateHolder = CacheEntryUpdater()

    /**
     * The MRAID shim extracted from the served player page, keyed by the player file's absolute
     * path ("bundled" for the asset). Cleared when another player file is adopted.
     */
    @Volatile
    var cachedMraidShim: Pair<String, ByteArray>? = null

    /** Version of the cached bundle adopted at init; null while the bundled asset is used. */
    @Volatile
    var restoredVersion: String? = null

    /** The download running now, or null. */
    val inFlightDownload = AtomicReference<DownloadTicket?>(null)

    /** Identity of one download: the version and the generation it was started for. */
    class DownloadTicket(val version: String, val generation: Long)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts a generation for [playerConfig]. A null config means the bundled asset; otherwise
     * a verified cached bundle of that version is adopted at once, or it is downloaded.
     */
    fun init(playerConfig: PlayerConfig?, context: Context) {
        val app = context.applicationContext ?: context
        appContext = app
        val previous = stateHolder.state.get()
        val generation = previous.generation + 1
        stateHolder.state.set(PlayerResolutionSnapshot(generation, playerConfig, null))
        cachedMraidShim = null
        restoredVersion = null
        if (playerConfig == null) {
            VelocityLogger.info("PlayerBundleManager", "no player config — bundled asset will be used")
            return
        }
        scope.launch {
            val downloader = PlayerDownloader(app)
            val cached = try {
                downloader.getCachedBundle(playerConfig.version, playerConfig.playerSha256)
            } catch (e: Exception) {
                null
            }
            if (cached != null && stateHolder.updateFileIfId(generation, cached)) {
                restoredVersion = playerConfig.version
                downloader.evictOldVersions(playerConfig.version)
                VelocityLogger.info("PlayerBundleManager", "player v${playerConfig.version} restored from cache")
            } else if (cached == null) {
                downloadPlayer(playerConfig, app, "init", generation)
            }
        }
    }

    /**
     * Downloads [config] for generation [ticket] unless a download is already running; that one
     * starts the current config when it ends.
     */
    fun downloadPlayer(config: PlayerConfig, context: Context, source: String, ticket: Long) {
        val token = DownloadTicket(config.version, ticket)
        if (!inFlightDownload.compareAndSet(null, token)) {
            VelocityLogger.info(
                "PlayerBundleManager",
                "player v${config.version} queued behind the running download ($source)",
            )
            return
        }
        val app = context.applicationContext ?: context
        scope.launch {
            PlayerCacheJob(PlayerDownloader(app), config, ticket, source, token, app).run()
        }
    }

    /** Reports a completed bundle download of [sizeBytes] bytes. */
    fun trackDownloadCompleted(version: String, startedElapsedMs: Long, sizeBytes: Long) {
        EventReporter.report(
            Event.PlayerDownloadSuccess(
                SystemClock.elapsedRealtime() - startedElapsedMs,
                PlayerDownloadExtraData(version, CacheResultReason.CACHED.wireName, sizeBytes),
            ),
        )
    }
}
