package unnamed

import kotlinx.coroutines.launch

/**
 * Launches impression tracking for an impression URL on its own coroutine scope.
 */
internal object ImpressionReporter {

    private val scopeProvider = CoroutineScopeHolder()

    internal fun trackImpression(impressionUrl: String) {
        VelocityLogger.instance.info("", "trackImpression: $impressionUrl")
        // Logging happens before the blank check, so blank URLs are logged but never tracked.
        if (impressionUrl.isBlank()) return

        // Fire-and-forget.
        scopeProvider.getOrCreateScope().launch {
            unnamed.trackImpression(impressionUrl).invoke(this)
        }
    }
}
