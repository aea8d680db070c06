package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes cached files from [overrideCacheDir] and [fullscreenCacheDir].
 * When [type] is non-null each directory is removed recursively.
 * When [type] is null, every top-level entry except `fullscreen-*`
 * subdirectories is removed recursively, then deleting the directory itself
 * is attempted.
 */
internal suspend fun clearCacheDirectories(
    overrideCacheDir: File,
    fullscreenCacheDir: File,
    type: String?
) {
    withContext(Dispatchers.IO) {
        fun doClearDirectory(cacheDir: File) {
            // With a type, everything goes, including fullscreen-* subdirectories.
            if (type != null) {
                // Recursively delete the entire cache directory.
                runCatching { cacheDir.deleteRecursively() }
            } else {
                // Delete top-level entries; keep fullscreen-* subdirectories.
                cacheDir.listFiles()?.let { roots ->
                    roots.filter { !(it.isDirectory && it.name.startsWith("fullscreen-")) }
                        .forEach { runCatching { it.deleteRecursively() } }
                }
                // A non-empty directory is not deleted, so the directory stays while fullscreen-*
                // subdirectories are kept.
                runCatching { cacheDir.delete() }
            }
        }
        doClearDirectory(overrideCacheDir)
        doClearDirectory(fullscreenCacheDir)
    }
}
