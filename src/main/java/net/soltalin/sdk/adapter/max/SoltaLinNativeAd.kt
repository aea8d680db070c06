/*
 * Carries one MAX native request and holds the Google native ad and its views as loading produces
 * them. load starts NativeAdLoader on a main-thread coroutine, with failures routed to a handler
 * bound to this instance.
 */
package net.soltalin.sdk.adapter.max

import handlers.NativeExceptionHandler
import android.content.Context
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SoltaLinNativeAd(
    val context: Context,
    val listener: MaxNativeAdAdapterListener
) {
    /**
     * These three fields all start null and are only ever set from outside this class, so any
     * reader must handle null.
     */
    var googleNativeAd: NativeAd? = null
    var gadNativeAdView: NativeAdView? = null
    var googleMediaView: MediaView? = null
    fun load(soltaLinAdUnitId: String) {
        // CoroutineExceptionHandler is the interface's companion key, passed in together with this
        // instance.
        val handler = NativeExceptionHandler(CoroutineExceptionHandler, this)
        CoroutineScope(Dispatchers.Main + handler).launch {
            NativeAdLoader(soltaLinAdUnitId, this@SoltaLinNativeAd).load()
        }
    }
}
