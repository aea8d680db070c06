/*
 * Reads omid.js from the app assets and keeps the text in a volatile field, so later calls reuse
 * it without reading it again.
 */
package unnamed

import android.content.Context

object OmidScriptLoader {
    @Volatile
    var cachedOmidScript: String? = null

    fun loadOmidScript(context: Context): String? {
        val existing = cachedOmidScript
        if (existing != null) return existing

        val loaded =
            runCatching {
                context.assets.open("omid.js").bufferedReader().use { it.readText() }
            }.getOrNull()

        // A failed read returns null and is not cached, so the next call tries to read again.
        if (loaded != null) {
            cachedOmidScript = loaded
        }
        return loaded
    }
}
