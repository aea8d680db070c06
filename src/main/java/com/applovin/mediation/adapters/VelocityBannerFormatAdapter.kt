package com.applovin.mediation.adapters

import android.app.Activity

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

/**
 * Banner format adapter. Holds at most one [VelocityBannerAdHandler] at a time - each
 * `load` call destroys any previous handler before creating a new one.
 */
class VelocityBannerFormatAdapter(
    private val ctx: FormatAdapterContext,
) {
    private var bannerAdHandler: VelocityBannerAdHandler? = null

    fun load(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener,
    ) {
        // The placement ID is checked before the activity, so a load with neither reports
        // INVALID_CONFIGURATION.
        if (parameters.thirdPartyAdPlacementId.isNullOrBlank()) {
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        if (activity == null) {
            listener.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }
        ctx.forwardPrivacySettings()
        // The callback returns early when the context is destroyed, so nothing loads and the
        // listener gets no callback.
        ctx.ensureInitialized(parameters) { isInitialized ->
            if (ctx.isDestroyed) return@ensureInitialized
            if (!isInitialized) {
                listener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
                return@ensureInitialized
            }
            // The previous handler is destroyed before being replaced, so at most one banner
            // handler is live.
            bannerAdHandler?.destroy()
            bannerAdHandler = VelocityBannerAdHandler().also {
                it.load(parameters, adFormat, activity, listener)
            }
        }
    }

    /**
     * Destroys the current [VelocityBannerAdHandler], if any, and drops the reference to it.
     */
    fun destroy() {
        bannerAdHandler?.destroy()
        bannerAdHandler = null
    }
}
