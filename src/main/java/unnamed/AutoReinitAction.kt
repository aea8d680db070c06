package unnamed

import android.content.Context

/**
 * Auto-reinit action that recaptures the static device data via
 * [DeviceTokenManager.captureStaticData].
 */
class AutoReinitAction(private val context: Context) {

    /**
     * Suspending, so callers must run it from a coroutine.
     */
    suspend fun execute() {
        DeviceTokenManager.captureStaticData(context, "auto-reinit")
    }
}
