package unnamed

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Returns a coroutine block whose call blocks its thread; any exception is logged, not rethrown to
 * the caller.
 */
fun trackImpression(url: String): suspend CoroutineScope.() -> Unit = {
    try {
        val request = Request.Builder().url(url).build()
        ClientPool.shortClient.newCall(request).execute().use { response ->
            response.body?.source()?.use { source ->
                // Skips up to 64 KiB of the body; a shorter body only fails inside runCatching.
                runCatching { source.skip(65536L) }
            }
        }
    } catch (e: Exception) {
        VelocityLogger.log(
            null,
            ExceptionMessages.appendExceptionMessage(
                e, StringBuilder("Impression tracking failed: ")
            ),
            53, e
        )
    }
}
