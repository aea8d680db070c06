/*
 * Deletes media cache entries whose last-modified time is over a day old, logging each file it
 * fails to delete.
 */
package unnamed

import android.content.Context
import java.io.File

/**
 * Deletes cached media files older than 24 hours.
 */
class MediaCacheSweeper(private val appContext: Context) {

    fun sweep() {
        val cacheDir = appContext.cacheDir
        val now = System.currentTimeMillis()
        // Returns early when the media directory is absent or unreadable, because listFiles then
        // gives null.
        val root = File(File(cacheDir, "io.meltavan.sdk"), "media").listFiles() ?: return
        root.forEach { file ->
            if (now - file.lastModified() > 86_400_000L) {
                if (!file.delete()) {
                    SdkLogger.d(TAG, "stale sweep failed for ${file.name}", 102)
                }
            }
        }
    }

    companion object {
        private const val TAG = "MediaFileCache"
    }
}
