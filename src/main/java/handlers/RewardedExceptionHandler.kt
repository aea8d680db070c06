package handlers

import com.applovin.mediation.adapter.MaxAdapterError
import kotlinx.coroutines.CoroutineExceptionHandler
import net.soltalin.sdk.adapter.max.SoltaLinRewardedAd
import net.soltalin.sdk.adapter.max.SoltaLinAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Reports an exception thrown while loading a rewarded ad to its MAX listener as a load failure.
 */
internal class RewardedExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val ad: SoltaLinRewardedAd
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SoltaLinAdapter.logDebug("[Rewarded] Load threw: $exception")
        ad.listener.onRewardedAdLoadFailed(MaxAdapterError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, exception.toString()))
    }
}
