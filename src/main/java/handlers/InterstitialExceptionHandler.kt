/*
 * Acts as a coroutine context element under the handler key, so an uncaught exception in a
 * coroutine whose context holds it is logged and reported to the interstitial's MAX listener.
 */
package handlers

import com.applovin.mediation.adapter.MaxAdapterError
import kotlinx.coroutines.CoroutineExceptionHandler
import net.soltalin.sdk.adapter.max.SoltaLinInterstitialAd
import net.soltalin.sdk.adapter.max.SoltaLinAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Reports an exception thrown while loading an interstitial to its MAX listener as a load failure.
 */
internal class InterstitialExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val ad: SoltaLinInterstitialAd
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SoltaLinAdapter.logDebug("[Interstitial] Load threw: $exception")
        // MAX receives the adapter's load-failed code with exception.toString(), which holds the
        // class name and any message.
        ad.listener.onInterstitialAdLoadFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, exception.toString()))
    }
}
