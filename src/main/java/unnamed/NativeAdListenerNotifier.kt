/*
 * Tracks an impression through the callback only when the native ad has a listener; otherwise it
 * returns without doing anything.
 */
package unnamed

import io.meltavan.sdk.models.VelocityNativeAd

internal class NativeAdListenerNotifier(private val nativeAd: VelocityNativeAd, private val callback: AdInteractionTracker) {
    suspend fun notifyListener() {
        if (nativeAd.listener == null) {
            return
        }

        callback.trackImpression()
    }
}
