/*
 * Carries one MAX banner request: its context, format and listener, plus the AdView once one
 * exists. load starts BannerAdLoader on a main-thread coroutine whose failures go to a handler
 * bound to this instance.
 */
package net.soltalin.sdk.adapter.max

import handlers.BannerExceptionHandler
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SoltaLinBannerAd(
    val context: Context,
    val adFormat: MaxAdFormat,
    val listener: MaxAdViewAdapterListener
) {
    /**
     * Null until BannerAdLoader sets it, just before the Google load.
     */
    var adView: AdView? = null
    fun load(soltaLinAdUnitId: String) {
        // CoroutineExceptionHandler here is that interface's companion key, passed to the handler
        // together with this instance.
        val handler = BannerExceptionHandler(CoroutineExceptionHandler, this)
        // Each load gets its own scope on Dispatchers.Main, so the loader starts on the main
        // thread.
        CoroutineScope(Dispatchers.Main + handler).launch {
            BannerAdLoader(soltaLinAdUnitId, this@SoltaLinBannerAd).load()
        }
    }

}
