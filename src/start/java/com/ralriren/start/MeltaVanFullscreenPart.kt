package com.ralriren.start

import io.meltavan.sdk.fullscreen.FullscreenAdPresenter
import io.meltavan.sdk.fullscreen.FullscreenDriver
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.sdk.models.VelocityRewardedAd
import io.meltavan.sdk.models.VelocityRewardedAdRequest
import unnamed.EventCode

/**
 * MeltaVan's fullscreen part of the start: the game loads one interstitial (html) and one rewarded ad (video) from
 * the stand-in server and shows each in the SDK's ad screen. Robolectric runs no JavaScript, so the player page's
 * messages are sent as the page would send them; the user taps each ad and closes it. Prints each callback, each
 * tracker the server received and the events it was sent, step by step.
 */
internal object MeltaVanFullscreenPart {

    private fun say(line: String) = println("[fullscreen] $line")

    private val server get() = MeltaVanInitPart.server
    private var printedCalls = 0
    private var printedRequests = 0

    @JvmStatic
    fun run() {
        printedRequests = server.received.size
        interstitial()
        rewarded()
    }

    private fun interstitial() {
        val d = driver()
        say("VelocityInterstitialAd(msm3_interstitial).load(listener)")
        val ad = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder("msm3_interstitial").build())
        ad.load(d.listener)
        d.await("onAd")
        report(d)
        say("isReady() = ${ad.isReady()}")
        showAndHandshake(d) { ad.show(it) }
        say("the user taps the ad; page -> SDK: clickThrough")
        d.tap()
        d.clickThrough()
        say("  opened ${d.opened()?.let { "${it.action} ${it.dataString}" }}")
        report(d)
        say("page -> SDK: close (the user closes the ad)")
        d.close()
        report(d)
        say("show(activity) again")
        ad.show(d.app)
        d.await("onAdFailedToShow")
        report(d)
    }

    private fun rewarded() {
        val d = driver()
        say("VelocityRewardedAd(msm3_rewarded_video).load(listener)")
        val ad = VelocityRewardedAd(VelocityRewardedAdRequest.Builder("msm3_rewarded_video").build())
        ad.load(d.listener)
        d.await("onAd")
        report(d)
        showAndHandshake(d) { ad.show(it) }
        for (name in listOf("videoStart", "firstQuartile", "midpoint", "thirdQuartile", "videoComplete", "endCardShown")) {
            say("page -> SDK: $name")
            d.send(name)
            report(d)
        }
        val endCard = d.creative().getJSONObject("companion").getJSONObject("clickDestination").getString("url")
        say("the user taps the end card; page -> SDK: clickThrough $endCard")
        d.tap()
        d.clickThrough(endCard, slot = "endCard")
        say("  opened ${d.opened()?.let { "${it.action} ${it.dataString}" }}")
        report(d)
        say("page -> SDK: close")
        d.close()
        report(d)
    }

    private fun driver() = FullscreenDriver().also {
        it.server = server
        printedCalls = 0
    }

    /** show(activity), the ad screen it starts, and the page's ready and shown. */
    private fun showAndHandshake(d: FullscreenDriver, show: (android.app.Activity) -> Unit) {
        say("show(activity)")
        val intent = d.show(show)
        say("  started ${intent?.component?.shortClassName} (rewarded=" +
            "${intent?.getBooleanExtra(FullscreenAdPresenter.EXTRA_IS_REWARDED, false)}), presenting " +
            d.presenter.javaClass.simpleName)
        say("page -> SDK: ready; SDK -> page: init ${d.initMessage().getJSONObject("creative").toString().take(160)}...")
        d.ready()
        say("page -> SDK: shown")
        d.shown()
        report(d)
    }

    /** Prints the callbacks, then the trackers and events the server received, since the last report. */
    private fun report(d: FullscreenDriver) {
        var quiet = 0
        var seen = server.received.size
        MeltaVanInitPart.idleUntil {
            quiet = if (server.received.size == seen) quiet + 1 else 0
            seen = server.received.size
            quiet >= 15
        }
        while (printedCalls < d.calls.size) say("  ${d.calls[printedCalls++]}")
        val fresh = server.received.drop(printedRequests)
        printedRequests = server.received.size
        fresh.filter { it.path.startsWith("/t/") }.forEach { say("  tracker GET ${it.path}") }
        val events = fresh.filter { it.path == "/events" }.map { r ->
            val data = com.google.gson.JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("data")
            val code = data.get("event_code").asInt
            (EventCode.values().firstOrNull { it.code == code }?.name ?: "$code") +
                (data.get("error_code")?.let { "($it)" } ?: "")
        }
        if (events.isNotEmpty()) say("  events: ${events.joinToString()}")
    }
}
