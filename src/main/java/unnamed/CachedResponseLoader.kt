package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * A cache hit returns at once; only a null lookup runs MediaDownloadJob.
 */
internal class CachedResponseLoader(private val cache: MediaFileCache, private val key: String) :
  suspend (CoroutineScope) -> MediaPrecacheResult? {
  // Uses the cached entry when present, otherwise runs the download in a child scope
  override suspend fun invoke(scope: CoroutineScope): MediaPrecacheResult? =
    cache.getFile(key) ?: coroutineScope { cache.downloadMedia(key) }
}
