package unnamed

import android.content.Context

import io.meltavan.sdk.models.PlayerConfig

/**
 * Re-resolves the player for [config] after reading the cached copy failed.
 */
internal class CachedReadRetry(
    private val config: PlayerConfig,
    private val context: Context,
    private val failure: PlayerResolutionSnapshot,
) {
    /**
     * Passes the failed entry's generation with a reason string, so the download is tied to that
     * entry.
     */
    operator fun invoke() {
        PlayerBundleManager.downloadPlayer(
            config,
            context,
            "re-resolving after cached read failure",
            failure.generation,
        )
    }
}
