package handlers

import com.applovin.mediation.adapter.MaxAdapterError
import kotlinx.coroutines.CoroutineExceptionHandler
import net.soltalin.sdk.adapter.max.SoltaLinNativeAd
import net.soltalin.sdk.adapter.max.SoltaLinAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Reports an exception thrown while loading a native ad to its MAX listener as a load failure.
 */
internal class NativeExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val ad: SoltaLinNativeAd
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SoltaLinAdapter.logDebug("[Native] Load threw: $exception")
        ad.listener.onNativeAdLoadFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, exception.toString()))
    }
}
