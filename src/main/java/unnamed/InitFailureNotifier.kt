/*
 * Passes an init failure to the publisher's listener as a suspend function of a scope, which it
 * ignores.
 */
package unnamed

import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import kotlinx.coroutines.CoroutineScope

class InitFailureNotifier(
    private val listener: MeltaVanInitListener,
    private val error: MeltaVanError
) : suspend (CoroutineScope) -> Unit? {
    // Publisher code must not break the SDK, so its exceptions are only logged
    override suspend fun invoke(scope: CoroutineScope): Unit? =
        try {
            // Gives Unit when the callback returns normally.
            listener.onInitFailure(error)
        } catch (e: Throwable) {
            // Any Throwable, including cancellation, is logged here rather than rethrown.
            Logger.error(
                null,
                "Publisher callback 'onInitFailure' threw an exception",
                e
            )
            // Null tells the caller that the callback threw.
            null
        }
}
