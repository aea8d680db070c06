package unnamed

import android.os.Handler
import android.os.Looper
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd

/**
 * Delivers the outcome of a native ad load to the publisher listener on the main thread.
 */
class NativeAdCallbackDispatcher(
    private val mainHandler: Handler = MainThreadHolder.mainHandler,
) {

    /**
     * Reports a load rejected before it started (destroyed, busy, blank id, already loaded). The
     * caller owns the loading flag, so it is left as is.
     */
    internal fun reportAdFailedToLoad(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        error: MeltaVanError,
    ) {
        runOnMain { notifyFailed(ad, listener, error) }
    }

    /**
     * Hands the loaded ad over: the ad data, its config and the listener are set on [ad], the
     * loading flag is cleared, then onAdLoaded runs. The listener set here is the one every later
     * tracker reports to.
     */
    internal fun postAdLoaded(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        nativeAd: NativeAdExtended,
        adsConfig: AdsConfig,
    ) {
        runOnMain {
            // A load that finishes after destroy() is dropped: the instance stays unloaded and
            // the publisher hears nothing more from it.
            if (ad.isDestroyed) {
                ad.endLoad()
                return@runOnMain
            }
            ad.resetForNewLoad()
            ad.nativeAdExtended = nativeAd
            ad.adsConfig = adsConfig
            ad.listener = listener
            ad.endLoad()
            try {
                listener.onAdLoaded(ad)
            } catch (userException: Throwable) {
                VelocityLogger.log(
                    "VelocityNativeAd",
                    "Publisher callback 'onAdLoaded' threw an exception",
                    167,
                    userException,
                )
            }
        }
    }

    /**
     * Reports a load that failed after it started; the loading flag is cleared first so the
     * instance can be loaded again.
     */
    internal fun postAdFailedToLoad(
        ad: VelocityNativeAd,
        listener: VelocityNativeAdListener,
        error: MeltaVanError,
    ) {
        runOnMain {
            ad.endLoad()
            // After destroy() no callback reaches the publisher.
            if (ad.isDestroyed) return@runOnMain
            notifyFailed(ad, listener, error)
        }
    }

    private fun notifyFailed(ad: VelocityNativeAd, listener: VelocityNativeAdListener, error: MeltaVanError) {
        try {
            listener.onAdFailedToLoad(ad, error)
        } catch (userException: Throwable) {
            VelocityLogger.log(
                "VelocityNativeAd",
                "Publisher callback 'onAdFailedToLoad' threw an exception",
                168,
                userException,
            )
        }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
