package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewRootImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import io.meltavan.sdk.SdkTestHost
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric

/**
 * Plays AppLovin MAX for MeltaVan's adapter: creates it by class name with an AppLovinSdk, calls it with the
 * parameters MAX gives (server parameters with the app key, placement, privacy flags) and records every callback
 * its listeners receive, as text. For the tests and the start.
 */
class MaxDriver {

    /** A started activity whose window is shown and focused (Robolectric's stays hidden otherwise). */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get().also {
        (it.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
    }

    val adapter = Class.forName(ADAPTER_CLASS).getConstructor(AppLovinSdk::class.java)
        .newInstance(AppLovinSdk.getInstance(activity.applicationContext)) as MaxAdapter

    /** Every callback MAX received, in order: `onAdViewAdLoaded(VelocityBannerAdView)`, `onInterstitialAdLoadFailed(204 …)`. */
    val calls = CopyOnWriteArrayList<String>()

    /** The last view MAX was given. */
    @Volatile var adView: View? = null

    private var awaited = 0

    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MaxAdapter.OnCompletionListener::class.java,
        MaxAdViewAdapterListener::class.java, MaxInterstitialAdapterListener::class.java, MaxRewardedAdapterListener::class.java),
    ) { proxy, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> "MAX"
        }
        args.orEmpty().forEach { if (it is View) adView = it }
        calls += "${method.name}(${args.orEmpty().filterNotNull().joinToString { describe(it) }})"
        null
    }

    fun initialize(params: MaxAdapterResponseParameters = params(null)) =
        adapter.initialize(params as MaxAdapterInitializationParameters, activity, listener as MaxAdapter.OnCompletionListener)

    fun loadAdView(placement: String?, format: MaxAdFormat, activity: Activity? = this.activity, params: MaxAdapterResponseParameters = params(placement)) =
        (adapter as MaxAdViewAdapter).loadAdViewAd(params, format, activity, listener as MaxAdViewAdapterListener)

    fun loadInterstitial(placement: String?, params: MaxAdapterResponseParameters = params(placement)) =
        (adapter as MaxInterstitialAdapter).loadInterstitialAd(params, activity, listener as MaxInterstitialAdapterListener)

    fun showInterstitial(activity: Activity?) =
        (adapter as MaxInterstitialAdapter).showInterstitialAd(params(null), activity, listener as MaxInterstitialAdapterListener)

    fun loadRewarded(placement: String?, params: MaxAdapterResponseParameters = params(placement)) =
        (adapter as MaxRewardedAdapter).loadRewardedAd(params, activity, listener as MaxRewardedAdapterListener)

    fun showRewarded(activity: Activity?) =
        (adapter as MaxRewardedAdapter).showRewardedAd(params(null), activity, listener as MaxRewardedAdapterListener)

    /** Idles until a callback named [name] came after the last one awaited, and returns it (20 s at most). */
    fun await(name: String): String {
        var found = -1
        try {
            SdkTestHost.idleUntil(name, 20_000) {
                found = (awaited until calls.size).firstOrNull { calls[it].startsWith("$name(") } ?: -1
                found >= 0
            }
        } catch (e: AssertionError) {
            throw AssertionError("MAX did not receive $name; it received $calls")
        }
        awaited = found + 1
        return calls[found]
    }

    companion object {
        const val ADAPTER_CLASS = "com.applovin.mediation.adapters.MeltaVanMediationAdapter"
        const val APP_KEY = "max-app-key"

        /** A callback's argument as [calls] shows it: a view by its class, an error with MeltaVan's code and message if any. */
        fun describe(arg: Any): String = when (arg) {
            is View -> arg.javaClass.simpleName
            is MaxAdapterError -> "${arg.code} ${arg.message}" +
                if (arg.mediatedNetworkErrorCode != 0) ", MeltaVan ${arg.mediatedNetworkErrorCode} ${arg.mediatedNetworkErrorMessage}" else ""
            is MaxReward -> "${arg.amount} \"${arg.label}\""
            else -> arg.toString()
        }

        /** The parameters MAX gives a call: server parameters (the app key as `app_id`, the reward), placement, privacy flags. */
        fun params(placement: String?, appKey: String? = APP_KEY, consent: Boolean? = null, doNotSell: Boolean? = null,
                   ageRestricted: Boolean? = null): MaxAdapterResponseParameters = Proxy.newProxyInstance(
            MaxDriver::class.java.classLoader,
            arrayOf(MaxAdapterResponseParameters::class.java, MaxAdapterInitializationParameters::class.java),
        ) { _, method, _ ->
            when (method.name) {
                "getThirdPartyAdPlacementId" -> placement
                "getServerParameters" -> Bundle().apply {
                    appKey?.let { putString(FormatAdapterContext.APP_KEY_PARAMETER, it) }
                    putInt("amount", 10)
                    putString("currency", "coins")
                }
                "hasUserConsent" -> consent
                "isDoNotSell" -> doNotSell
                "isAgeRestrictedUser" -> ageRestricted
                "isTesting" -> false
                "getBidExpirationMillis" -> 0L
                else -> null
            }
        } as MaxAdapterResponseParameters
    }
}
