package unnamed

import io.meltavan.sdk.models.PlayerConfig
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the atomically-swapped [PlayerResolutionSnapshot]. Updates are CAS-protected.
 */
internal class CacheEntryUpdater {
    val state = AtomicReference(PlayerResolutionSnapshot(0L, null, null))

    /**
     * Sets the cached player file in the snapshot if it still belongs to
     * [generation]. Returns false if the generation has changed.
     */
    fun updateFileIfId(generation: Long, file: File): Boolean {
        // CAS retry loop. A lost race re-reads and re-checks the generation, so the file never
        // lands in a newer generation's snapshot.
        while (true) {
            val current = state.get()
            if (current.generation != generation) return false
            if (current.cachedPlayerFile == file) return true  // already same
            val config: PlayerConfig? = current.config
            if (state.compareAndSet(
                    current, PlayerResolutionSnapshot(
                        current.generation, config, file
                    )
                )) return true
        }
    }
}
