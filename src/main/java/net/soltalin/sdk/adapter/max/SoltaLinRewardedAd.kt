package net.soltalin.sdk.adapter.max

import handlers.RewardedExceptionHandler
import android.content.Context
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SoltaLinRewardedAd(
    val context: Context,
    val listener: MaxRewardedAdapterListener
) {
    companion object {
        /**
         * One slot per MAX placement id, shared by all instances, so only the most recently
         * stored rewarded ad of each placement is reachable.
         */
        val currentAds = mutableMapOf<String, RewardedAd>()
    }
    fun load(soltaLinAdUnitId: String) {
        val handler = RewardedExceptionHandler(CoroutineExceptionHandler, this)
        // A main-thread launch; uncaught exceptions from the load reach RewardedExceptionHandler
        // with this ad.
        CoroutineScope(Dispatchers.Main + handler).launch {
            RewardedAdLoader(soltaLinAdUnitId, this@SoltaLinRewardedAd).load()
        }
    }
}
