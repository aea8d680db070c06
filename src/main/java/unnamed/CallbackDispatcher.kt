package unnamed

import android.os.Handler

/**
 * Delivers a fullscreen controller's publisher callbacks on the main thread. Each callback is a
 * runnable that checks, when it runs, whether its ad was destroyed meanwhile.
 */
internal class CallbackDispatcher(
    private val mainHandler: Handler = MainThreadHolder.mainHandler,
) {
    fun post(callback: Runnable) {
        mainHandler.post(callback)
    }
}
