package com.applovin.mediation.adapters

import android.content.Context

import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinPrivacySettings

import io.meltavan.sdk.MeltaVan
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanInitRequest

/**
 * What the format adapters share with the MAX adapter that owns them: its destroyed flag, the
 * privacy settings and MeltaVan's initialization.
 */
class FormatAdapterContext(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    /** Set by the owning adapter when MAX destroys it; pending callbacks then do nothing. */
    @Volatile
    var isDestroyed: Boolean = false

    /** Parameters of the last ensureInitialized call; their privacy flags win over the global ones. */
    @Volatile
    private var parameters: MaxAdapterParameters? = null

    /** Callbacks waiting for the init this context started. */
    private val pendingInit = mutableListOf<(Boolean) -> Unit>()

    /**
     * Passes MAX's consent, do-not-sell and age-restricted flags to MeltaVan. A flag MAX has not
     * set is left as it is.
     */
    fun forwardPrivacySettings() {
        val params = parameters
        val consent = params?.hasUserConsent()
            ?: if (AppLovinPrivacySettings.isUserConsentSet(appContext)) AppLovinPrivacySettings.hasUserConsent(appContext) else null
        val doNotSell = params?.isDoNotSell()
            ?: if (AppLovinPrivacySettings.isDoNotSellSet(appContext)) AppLovinPrivacySettings.isDoNotSell(appContext) else null
        val ageRestricted = params?.isAgeRestrictedUser()
        consent?.let { MeltaVan.setConsent(it) }
        doNotSell?.let { MeltaVan.setDoNotSell(it) }
        ageRestricted?.let { MeltaVan.setIsChildDirected(it) }
    }

    /**
     * Calls [onResult] with true once MeltaVan is initialized, starting the init with the app key
     * of the server parameters if needed, and with false if the init fails.
     */
    fun ensureInitialized(parameters: MaxAdapterResponseParameters, onResult: (Boolean) -> Unit) {
        this.parameters = parameters
        forwardPrivacySettings()
        if (MeltaVan.isInitialized) {
            onResult(true)
            return
        }
        val appKey = parameters.serverParameters?.getString(APP_KEY_PARAMETER)
        if (appKey.isNullOrBlank()) {
            onResult(false)
            return
        }
        synchronized(pendingInit) {
            pendingInit.add(onResult)
            // An init started by an earlier call is still running; its result reaches this
            // callback too.
            if (pendingInit.size > 1) return
        }
        MeltaVan.initSDK(
            appContext,
            MeltaVanInitRequest.Builder(appKey).build(),
            object : MeltaVanInitListener {
                override fun onInitSuccess() = complete(true)

                override fun onInitFailure(error: MeltaVanError) = complete(false)
            },
        )
    }

    private fun complete(initialized: Boolean) {
        val waiting = synchronized(pendingInit) {
            pendingInit.toList().also { pendingInit.clear() }
        }
        waiting.forEach { it(initialized) }
    }

    companion object {
        /** Server parameter holding the MeltaVan app key. */
        const val APP_KEY_PARAMETER = "app_id"
    }
}
