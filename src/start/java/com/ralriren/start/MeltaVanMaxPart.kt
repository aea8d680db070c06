package com.ralriren.start

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapters.MaxDriver
import com.google.gson.JsonParser
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.fullscreen.FullscreenDriver
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode

/**
 * MAX's part for MeltaVan's adapter: MAX creates it by class name, initializes it (MeltaVan is already initialised
 * against the stand-in server by [MeltaVanInitPart]), then loads and shows each format with its privacy flags, one
 * placement blank and one that gets no fill. Robolectric runs no JavaScript, so the player page's messages are sent
 * as the page sends them; the user looks at, taps and closes the ads. Prints each call MAX makes, under it each
 * callback MAX received, and last what the server received meanwhile.
 */
internal object MeltaVanMaxPart {

    private fun say(line: String) = println("[meltavan-max] $line")

    private lateinit var max: MaxDriver
    private var printed = 0

    @JvmStatic
    fun run() {
        val server = MeltaVanInitPart.server
        val mark = server.received.size
        firstEvent = server.events().size
        max = MaxDriver()
        started()
        say("created ${MaxDriver.ADAPTER_CLASS}: adapter ${max.adapter.adapterVersion}, MeltaVan ${max.adapter.sdkVersion}")
        step("initialize(app_id=${MaxDriver.APP_KEY})", "onCompletion") { max.initialize() }

        step("loadAdViewAd(\"\", BANNER)", "onAdViewAdLoadFailed") { max.loadAdView("", MaxAdFormat.BANNER) }
        step("loadAdViewAd(msm3_max_banner_nofill, BANNER)", "onAdViewAdLoadFailed") { max.loadAdView("msm3_max_banner_nofill", MaxAdFormat.BANNER) }
        val flags = MaxDriver.params("msm3_max_banner", consent = true, doNotSell = false, ageRestricted = false)
        step("loadAdViewAd(msm3_max_banner, BANNER) with consent=true, doNotSell=false, ageRestricted=false", "onAdViewAdLoaded") {
            max.loadAdView("msm3_max_banner", MaxAdFormat.BANNER, params = flags)
        }
        step("(MAX puts the banner on screen; its page says ready and shown)", "onAdViewAdDisplayed") {
            max.activity.setContentView(max.adView)
            page("ready")
            page("shown", """{"omid":"none"}""")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        step("(the user taps the banner; its page sends clickThrough)", "onAdViewAdClicked") {
            val t = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) player().dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
            page("clickThrough", """{"destination":{"kind":"web","url":"${server.baseUrl()}/landing/max"},"source":"tap","slot":"html","tapConsumed":false}""")
        }
        say("  opened: ${started().joinToString { it.dataString ?: "$it" }}")
        step("loadAdViewAd(msm3_max_mrec_image, MREC)", "onAdViewAdLoaded") { max.loadAdView("msm3_max_mrec_image", MaxAdFormat.MREC) }
        step("loadAdViewAd(msm3_max_leader, LEADER)", "onAdViewAdLoaded") { max.loadAdView("msm3_max_leader", MaxAdFormat.LEADER) }

        val screen = FullscreenDriver().also { it.server = server }
        step("loadInterstitialAd(msm3_max_interstitial)", "onInterstitialAdLoaded") { max.loadInterstitial("msm3_max_interstitial") }
        step("showInterstitialAd (the ad screen comes up; its page says ready and shown)", "onInterstitialAdDisplayed") {
            started()
            screen.show { max.showInterstitial(it) }
            screen.ready()
            screen.shown()
        }
        step("(the user taps the ad, then closes it)", "onInterstitialAdHidden") {
            screen.tap()
            screen.clickThrough()
            screen.close()
        }
        step("showInterstitialAd again", "onInterstitialAdDisplayFailed") { max.showInterstitial(screen.app) }

        val rewarded = FullscreenDriver().also { it.server = server }
        step("loadRewardedAd(msm3_max_rewarded_video)", "onRewardedAdLoaded") { max.loadRewarded("msm3_max_rewarded_video") }
        step("showRewardedAd (the ad screen comes up; its page says ready and shown)", "onRewardedAdDisplayed") {
            started()
            rewarded.show { max.showRewarded(it) }
            rewarded.ready()
            rewarded.shown()
        }
        step("(the video plays to its end; the user closes the ad)", "onRewardedAdHidden") {
            for (name in listOf("videoStart", "firstQuartile", "midpoint", "thirdQuartile", "videoComplete")) rewarded.send(name)
            rewarded.close()
        }
        step("loadInterstitialAd(msm3_max_interstitial_2), loadRewardedAd(msm3_max_rewarded_2)", null) {
            max.loadInterstitial("msm3_max_interstitial_2")
            max.loadRewarded("msm3_max_rewarded_2")
            MeltaVanInitPart.idleUntil { max.calls.size >= printed + 2 }
        }
        say("onDestroy()")
        max.adapter.onDestroy()
        val destroyed = listOf(EventCode.BANNER_DESTROY_API to "msm3_max_leader", EventCode.INTERSTITIAL_DESTROY_API to "msm3_max_interstitial_2",
            EventCode.REWARDED_DESTROY_API to "msm3_max_rewarded_2")
        MeltaVanInitPart.idleUntil { destroyed.all { (code, unit) -> events().any { it.first == unit && it.second.startsWith(code.name) } } }
        say("  the leader's view holds ${(max.adView as ViewGroup).childCount} views")

        say("the server received (load requests, then the events of each unit, tracker pings left out):")
        for (r in server.received.drop(mark).filter { it.path == "/v3/mobile/load" }) {
            val load = JsonParser.parseString(r.body).asJsonObject
            val token = JsonParser.parseString(load["metadata"].asJsonObject["mobileMetadata"].asJsonObject["deviceToken"].asString).asJsonObject
            say("  ${r.method} ${r.path} ${load["adUnitId"]} ${load["adFormat"]} ${load["adType"]} ${load["adWidth"]}x${load["adHeight"]} " +
                "consent=${token["consent"]} do_not_sell=${token["do_not_sell"]} is_child_directed=${token["is_child_directed"]}")
        }
        val mediation = server.events().drop(firstEvent).map { it.get("mediation_name") }.toSet()
        for ((unit, names) in events().groupBy({ it.first }, { it.second })) say("  $unit: ${names.joinToString()}")
        say("  mediation_name of these events: $mediation")
    }

    private var firstEvent = 0

    /** The events the server received since the part began, as (ad unit, name with its error code); log events left out. */
    private fun events(): List<Pair<String, String>> = MeltaVanInitPart.server.events().drop(firstEvent)
        .filter { it.get("event_code").asInt !in listOf(EventCode.SDK_LOG_WARNING.code, EventCode.SDK_LOG_ERROR.code) }
        .map { data ->
            val code = data.get("event_code").asInt
            val error = data.get("error_code")?.takeIf { !it.isJsonNull }?.let { "($it)" } ?: ""
            (data.get("ad_unit_id")?.takeIf { !it.isJsonNull }?.asString ?: "-") to
                (EventCode.values().firstOrNull { it.code == code }?.name ?: "$code") + error
        }

    /** MAX makes a call, waits for the callback named [until] (if any), and prints what it received meanwhile. */
    private fun step(call: String, until: String?, action: () -> Unit) {
        say(call)
        action()
        until?.let { max.await(it) }
        while (printed < max.calls.size) say("  ${max.calls[printed++]}")
    }

    /** The intents started since the last call (the app's queue, which the earlier parts may have left filled). */
    private fun started() = generateSequence { shadowOf(max.activity).nextStartedActivity }.toList()

    private fun player(): AdPlayerWebView = (max.adView as ViewGroup).getChildAt(0) as AdPlayerWebView

    /** A message of the banner's player page; `ready` comes after the page started loading. */
    private fun page(name: String, payload: String = "{}") {
        val p = player()
        if (name == "ready") p.webViewClient.onPageStarted(p, p.baseUrl, null)
        p.receiveMessage("""{"v":1,"type":"event","name":"$name","payload":$payload}""")
    }
}
