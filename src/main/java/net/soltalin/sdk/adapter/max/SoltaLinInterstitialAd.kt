/*
 * Carries one MAX interstitial request: its context and listener. Loaded ads are kept in a
 * companion map shared across instances, where the adapter's show path finds them. load starts
 * InterstitialLoader on a main-thread coroutine, with failures routed to a handler bound to this
 * instance.
 */
package net.soltalin.sdk.adapter.max

import handlers.InterstitialExceptionHandler
import android.content.Context
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SoltaLinInterstitialAd(
    val context: Context,
    val listener: MaxInterstitialAdapterListener
) {
    companion object {
        /**
         * One slot per MAX placement id, shared by all instances; showInterstitialAd reads the
         * slot of the placement it shows.
         */
        val currentAds = mutableMapOf<String, InterstitialAd>()
    }
    fun load(soltaLinAdUnitId: String) {
        // CoroutineExceptionHandler is the interface's companion key, passed in together with this
        // instance.
        val handler = InterstitialExceptionHandler(CoroutineExceptionHandler, this)
        // Each load gets its own scope on Dispatchers.Main.
        CoroutineScope(Dispatchers.Main + handler).launch {
            InterstitialLoader(soltaLinAdUnitId, this@SoltaLinInterstitialAd).load()
        }
    }
}
