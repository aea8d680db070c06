/*
 * Deletes fullscreen-prefixed directories under two cache folders, keeping the excluded name and
 * any name the filter rejects.
 */
package unnamed

import android.content.Context
import java.io.File

class CacheCleaner(
    private val context: Context?,
    private val excludedDirName: String,
    private val filter: (dirName: String) -> Boolean
) {
    fun clean() {
        val dirs = listOf(
            File(context!!.cacheDir, "velocity_ads_agent_uploads"),
            File(context.cacheDir, "velocity_ads_agent_captures")
        )
        for (baseDir in dirs) {
            // A missing base folder makes listFiles return null and is skipped, and a failed
            // delete is swallowed so the loop continues.
            baseDir.listFiles()
                ?.filter { it.isDirectory && it.name.startsWith("fullscreen-") && it.name != excludedDirName }
                ?.filter { filter(it.name) }
                ?.forEach { runCatching { it.deleteRecursively() } }
        }
    }
}
