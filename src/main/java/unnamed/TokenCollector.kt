package unnamed

import android.content.Context
import io.meltavan.sdk.mediation.MediationAdapter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects tokens from mediation adapters with timeout protection
 */
internal class TokenCollector(
    internal val cachedAdapters: Map<String, MediationAdapter<*>>,
    private val sdkInitialized: Map<String, Boolean>,
    internal val timeoutMillis: Long
) {

    /**
     * Collect token from single adapter with timeout
     */
    suspend fun collectToken(
        adapterName: String,
        adapter: MediationAdapter<*>,
        context: Context,
        params: Map<String, Any>
    ): Pair<String, String>? {
        // Every failure path returns null rather than throwing, so one adapter cannot stop
        // collection from the others; only cancellation of the caller is passed on.
        return try {
            // Skip if SDK not initialized
            if (sdkInitialized[adapterName] != true) {
                VelocityLogger.info("", "⚠️ Skipping $adapterName - not initialized")
                return null
            }

            // Get token with timeout
            val token = withTimeoutOrNull(timeoutMillis) {
                adapter.getToken(context, params)
            }

            when {
                // withTimeoutOrNull yields null once timeoutMillis elapses. A null token from the
                // adapter lands here as well.
                token == null -> {
                    VelocityLogger.info("", "⚠️ Token timeout for $adapterName (${timeoutMillis}ms)")
                    null
                }
                token.isEmpty() -> {
                    VelocityLogger.info("", "⚠️ Empty token from $adapterName")
                    null
                }
                else -> {
                    // Only the first 50 characters are logged. An 80-character token shows 50
                    // characters followed by "...".
                    VelocityLogger.info("", "✅ Token collected from $adapterName: ${token.take(50)}${if (token.length > 50) "..." else ""}")
                    adapterName to token
                }
            }

        } catch (e: Exception) {
            // A cancelled caller is passed on, not logged as the adapter's failure.
            currentCoroutineContext().ensureActive()
            VelocityLogger.log(
                errorMessage = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Failed to get token from ").append(adapterName).append(": ")),
                exception = e,
            )
            null
        }
    }
}
