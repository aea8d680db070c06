/*
 * Invokes the publisher's init-success callback, returning Unit normally, or logging and returning
 * null if it throws.
 */
package unnamed

import io.meltavan.sdk.listeners.MeltaVanInitListener

internal class InitSuccessNotifier(private val listener: MeltaVanInitListener) {
    fun notifySuccess(): Unit? =
        try {
            listener.onInitSuccess()
        } catch (e: Throwable) {
            VelocityLogger.e(message = { "Publisher callback 'onInitSuccess' threw an exception" }, throwable = e)
            null
        }
}
