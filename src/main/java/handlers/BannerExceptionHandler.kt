/*
 * Acts as a coroutine context element under the handler key, so an uncaught exception in a
 * coroutine whose context holds it is logged and passed to the banner's MAX listener.
 */
package handlers

import com.applovin.mediation.adapter.MaxAdapterError
import kotlinx.coroutines.CoroutineExceptionHandler
import net.soltalin.sdk.adapter.max.SoltaLinBannerAd
import net.soltalin.sdk.adapter.max.SoltaLinAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Reports an exception thrown while loading a banner to its MAX listener as a load failure.
 */
internal class BannerExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val ad: SoltaLinBannerAd
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SoltaLinAdapter.logDebug("[Banner] Load threw: $exception")
        // The message is exception.toString(), which carries the exception's class name and any
        // message it has.
        ad.listener.onAdViewAdLoadFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, exception.toString()))
    }
}
