package unnamed

import android.content.Context
import android.webkit.WebSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lambda helper for fetchUserAgent().
 * Reads WebSettings.getDefaultUserAgent() on the Main dispatcher.
 */
internal class MainDispatchUserAgentLambda {
    /**
     * Suspends until the main thread runs the read, so a busy main thread delays the result.
     */
    suspend operator fun invoke(context: Context): String? = withContext(Dispatchers.Main) {
        WebSettings.getDefaultUserAgent(context)
    }
}
