/*
 * Checks MeltaVan's MAX adapter through MaxDriver, which calls the adapter as MAX does and records
 * each listener callback as a text line. A local ad server is started fresh for every test. Each
 * test makes calls, waits for callback names with await, then compares the recorded lines and the
 * /mobile/init or /v3/mobile/load bodies the server received. setUp also resets FullscreenDriver
 * so fullscreen state does not carry from one test to the next. Most tests initialise the SDK
 * first; the init and load-order tests leave it uninitialised so the adapter's own init can be
 * observed.
 */
package com.applovin.mediation.adapters

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.meltavan.sdk.MeltaVan
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.fullscreen.FullscreenDriver
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.EventCode
import unnamed.SdkInitializer

/** MeltaVan's MAX adapter as MAX drives it: init, privacy flags, banners, interstitial, rewarded, destroy. */
@RunWith(RobolectricTestRunner::class)
class MeltaVanMediationAdapterTest {
    /**
     * A new server is assigned in setUp for each test, so received holds only that test's
     * requests.
     */
    private lateinit var server: AdServer

    @Before fun setUp() {
        server = SdkTestHost.startServer()
        FullscreenDriver.reset()
    }

    @After fun tearDown() = SdkTestHost.stop()

    /**
     * Returns the load bodies in arrival order, so last() is the most recent load.
     */
    private fun loadRequests(): List<JsonObject> =
        server.received.filter { it.path == "/v3/mobile/load" }.map { JsonParser.parseString(it.body).asJsonObject }

    /** How MAX's call shows a MeltaVan error mapped to [max] (its message follows). */
    private fun mapped(call: String, max: MaxAdapterError, meltaVan: Int) = "$call(${max.code} ${max.message}, MeltaVan $meltaVan "

    /**
     * Gives the whole expected line for errors that carry no MeltaVan code, since describe then
     * omits the MeltaVan part.
     */
    private fun plain(call: String, max: MaxAdapterError) = "$call(${MaxDriver.describe(max)})"

    @Test fun initializeSetsTheMediationInfoAndInitsMeltaVanWithTheServersAppKey() {
        val max = MaxDriver()
        assertEquals(MeltaVanMediationAdapter.ADAPTER_VERSION, max.adapter.adapterVersion)
        assertEquals(MeltaVan.sdkVersion, max.adapter.sdkVersion)
        // Fails without any request, so only the next two initialize calls reach /mobile/init.
        max.initialize(MaxDriver.params(null, appKey = null))
        assertEquals("onCompletion(INITIALIZED_FAILURE, Missing app key)", max.await("onCompletion"))
        server.initStatus = 503
        max.initialize()
        // Compares only the status between '(' and the first ',', because the failure message is
        // not fixed.
        assertEquals("INITIALIZED_FAILURE", max.await("onCompletion").substringAfter('(').substringBefore(','))
        server.initStatus = null
        max.initialize()
        assertEquals("onCompletion(INITIALIZED_SUCCESS)", max.await("onCompletion"))

        val inits = server.received.filter { it.path == "/mobile/init" }.map { JsonParser.parseString(it.body).asJsonObject }
        // Two bodies arrive: the one answered with 503 and the one that succeeded.
        assertEquals(listOf(MaxDriver.APP_KEY, MaxDriver.APP_KEY), inits.map { it["appKey"].asString })
        val mobile = inits.last()["metadata"].asJsonObject["mobileMetadata"].asJsonObject
        assertEquals("MAX", mobile["mediationName"].asString)
        // Checks that the adapter passed its name and versions to SdkInitializer's mediation
        // fields.
        assertEquals(listOf("MAX", MeltaVanMediationAdapter.ADAPTER_VERSION, AppLovinSdk.VERSION),
            listOf(SdkInitializer.mediationName, SdkInitializer.mediationAdapterVersion, SdkInitializer.mediationSdkVersion))
        // Once MeltaVan is initialised, initialize() answers at once.
        max.initialize()
        assertEquals("onCompletion(INITIALIZED_SUCCESS)", max.await("onCompletion"))
        // Still two, so the fourth initialize sent no request.
        assertEquals(2, server.received.count { it.path == "/mobile/init" })
    }

    @Test fun maxPrivacyFlagsReachMeltaVanBeforeEachLoad() {
        SdkTestHost.initSdk()
        val max = MaxDriver()
        fun flags(): List<Boolean?> {
            val mobile = loadRequests().last()["metadata"].asJsonObject["mobileMetadata"].asJsonObject
            val token = JsonParser.parseString(mobile["deviceToken"].asString).asJsonObject
            // deviceToken is a JSON string inside the metadata, so it is parsed a second time.
            // Missing or JSON-null keys become null in the list.
            return listOf("consent", "do_not_sell", "is_child_directed").map { token[it]?.takeUnless { v -> v.isJsonNull }?.asBoolean }
        }
        // ageRestricted in MAX's parameters is expected to arrive as is_child_directed.
        max.loadInterstitial("unit-nofill", MaxDriver.params("unit-nofill", consent = true, doNotSell = false, ageRestricted = true))
        max.await("onInterstitialAdLoadFailed")
        assertEquals(listOf(true, false, true), flags())
        max.loadAdView("unit-nofill", MaxAdFormat.BANNER, params = MaxDriver.params("unit-nofill", consent = false, doNotSell = true, ageRestricted = false))
        max.await("onAdViewAdLoadFailed")
        assertEquals(listOf(false, true, false), flags())
        // Flags MAX's parameters leave unset come from MAX's own privacy settings, when set there.
        AppLovinPrivacySettings.setHasUserConsent(true, max.activity)
        max.loadRewarded("unit-nofill")
        max.await("onRewardedAdLoadFailed")
        // The default parameters leave all three flags null. The expected list shows consent taken
        // from the setting made just above, while do_not_sell and is_child_directed keep the
        // previous load's values.
        assertEquals(listOf(true, true, false), flags())
    }

    @Test fun bannerMrecAndLeaderLoadIntoAViewThatReportsDisplayedAndClicked() {
        SdkTestHost.initSdk()
        val max = MaxDriver()
        // The width and height of each load body are checked against the format; for example,
        // LEADER must request 728x90. After the loop, adView is the BANNER's view because it was
        // loaded last.
        for ((format, size) in listOf(MaxAdFormat.MREC to "300x250", MaxAdFormat.LEADER to "728x90", MaxAdFormat.BANNER to "320x50")) {
            max.loadAdView("unit-banner", format)
            assertEquals("onAdViewAdLoaded(VelocityBannerAdView)", max.await("onAdViewAdLoaded"))
            assertEquals(size, loadRequests().last().let { "${it["adWidth"].asInt}x${it["adHeight"].asInt}" })
        }
        max.activity.setContentView(max.adView)
        // The banner view's first child is the player WebView that receives the page messages.
        val player = (max.adView as ViewGroup).getChildAt(0) as AdPlayerWebView
        fun send(name: String, payload: String = "{}") = player.receiveMessage("""{"v":1,"type":"event","name":"$name","payload":$payload}""")
        // The page start is signalled by hand before the messages, as the WebView would signal it
        // after loading baseUrl.
        player.webViewClient.onPageStarted(player, player.baseUrl, null)
        send("ready")
        send("shown", """{"omid":"none"}""")
        // Advances 1000 ms of simulated time so the displayed callback can fire.
        SdkTestHost.idleFor(1000)
        max.await("onAdViewAdDisplayed")
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) player.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
        send("clickThrough", """{"destination":{"kind":"web","url":"${server.baseUrl()}/landing/x"},"source":"tap","slot":"html","tapConsumed":false}""")
        max.await("onAdViewAdClicked")
        max.loadAdView("unit-nofill", MaxAdFormat.BANNER)
        // Only the prefix up to MeltaVan's code is checked, so the message text may vary.
        assertTrue(max.await("onAdViewAdLoadFailed").startsWith(mapped("onAdViewAdLoadFailed", MaxAdapterError.NO_FILL, 2006)))
    }

    /**
     * None of the calls below awaits anything, so the exact list comparison requires each failure
     * to be reported before its call returns.
     */
    @Test fun loadsCheckPlacementActivityAndInitInThatOrderAndInitMeltaVanWhenNeeded() {
        val max = MaxDriver()
        // A blank placement fails as INVALID_CONFIGURATION even without an activity, so the
        // placement is checked before the activity.
        max.loadAdView(" ", MaxAdFormat.BANNER, activity = null)
        max.loadAdView("unit-banner", MaxAdFormat.BANNER, activity = null)
        max.loadAdView("unit-banner", MaxAdFormat.MREC, params = MaxDriver.params("unit-banner", appKey = null))
        max.loadInterstitial("")
        // A blank app key fails like a missing one, with NOT_INITIALIZED.
        max.loadRewarded("unit-html", MaxDriver.params("unit-html", appKey = " "))
        // Showing before any successful load fails with AD_NOT_READY.
        max.showInterstitial(max.activity)
        assertEquals(listOf(
            plain("onAdViewAdLoadFailed", MaxAdapterError.INVALID_CONFIGURATION),
            plain("onAdViewAdLoadFailed", MaxAdapterError.MISSING_ACTIVITY),
            plain("onAdViewAdLoadFailed", MaxAdapterError.NOT_INITIALIZED),
            plain("onInterstitialAdLoadFailed", MaxAdapterError.INVALID_CONFIGURATION),
            plain("onRewardedAdLoadFailed", MaxAdapterError.NOT_INITIALIZED),
            plain("onInterstitialAdDisplayFailed", MaxAdapterError.AD_NOT_READY),
        ), max.calls)
        // None of these failing calls reached the server.
        assertEquals(0, server.received.size)
        // With the app key, a load inits MeltaVan first, then loads.
        max.loadInterstitial("unit-html")
        max.await("onInterstitialAdLoaded")
        assertEquals(MaxDriver.APP_KEY, JsonParser.parseString(server.received.first { it.path == "/mobile/init" }.body).asJsonObject["appKey"].asString)
    }

    @Test fun interstitialLoadsShowsAndReportsDisplayedClickedHiddenAndFailures() {
        SdkTestHost.initSdk()
        val max = MaxDriver()
        val screen = FullscreenDriver()
        max.loadInterstitial("unit-html")
        max.await("onInterstitialAdLoaded")
        // The lambda receives the activity that shows the ad; !! fails the test if show produced
        // none.
        screen.show { max.showInterstitial(it) }!!
        screen.ready()
        screen.shown()
        max.await("onInterstitialAdDisplayed")
        screen.tap()
        screen.clickThrough()
        max.await("onInterstitialAdClicked")
        screen.close()
        max.await("onInterstitialAdHidden")
        // A second show after the ad was hidden is expected to fail with AD_NOT_READY.
        max.showInterstitial(screen.app)
        max.loadInterstitial("unit-nofill")
        max.await("onInterstitialAdLoadFailed")
        // dropLast(1) removes the load failure, whose message is checked by prefix only.
        assertEquals(listOf("onInterstitialAdLoaded()", "onInterstitialAdDisplayed()", "onInterstitialAdClicked()", "onInterstitialAdHidden()",
            plain("onInterstitialAdDisplayFailed", MaxAdapterError.AD_NOT_READY)), max.calls.dropLast(1))
        assertTrue(max.calls.last().startsWith(mapped("onInterstitialAdLoadFailed", MaxAdapterError.NO_FILL, 2006)))
    }

    @Test fun rewardedVideoRewardsTheUserAndAShowRefusedByMeltaVanFailsMapped() {
        SdkTestHost.initSdk()
        val max = MaxDriver()
        max.loadRewarded("unit-video")
        max.await("onRewardedAdLoaded")
        // Another fullscreen ad on screen: MeltaVan refuses the show (2007).
        val other = MaxDriver()
        val otherScreen = FullscreenDriver()
        other.loadInterstitial("unit-html")
        other.await("onInterstitialAdLoaded")
        otherScreen.show { other.showInterstitial(it) }
        // The other driver's interstitial is still on screen when the rewarded show is attempted.
        max.showRewarded(otherScreen.app)
        assertTrue(max.await("onRewardedAdDisplayFailed").startsWith(mapped("onRewardedAdDisplayFailed", MaxAdapterError.INTERNAL_ERROR, 2007)))
        // Closing the other ad frees the screen for the rewarded show that follows.
        otherScreen.close()

        val screen = FullscreenDriver()
        screen.show { max.showRewarded(it) }!!
        screen.ready()
        screen.shown()
        max.await("onRewardedAdDisplayed")
        screen.send("videoComplete")
        max.await("onUserRewarded")
        screen.close()
        max.await("onRewardedAdHidden")
        // The reward comes from the server parameters that MaxDriver.params sets: amount 10,
        // currency "coins".
        assertEquals(listOf("onRewardedAdDisplayed()", "onUserRewarded(10 \"coins\")", "onRewardedAdHidden()"), max.calls.takeLast(3))
    }

    @Test fun onDestroyDestroysTheAds() {
        SdkTestHost.initSdk()
        val max = MaxDriver()
        max.loadAdView("unit-banner", MaxAdFormat.BANNER)
        max.loadInterstitial("unit-html")
        max.loadRewarded("unit-image")
        // The three loads are not awaited one by one; the test waits until three callbacks of any
        // kind have arrived.
        SdkTestHost.idleUntil("the three loads") { max.calls.size == 3 }
        max.adapter.onDestroy()
        for (code in listOf(EventCode.BANNER_DESTROY_API, EventCode.INTERSTITIAL_DESTROY_API, EventCode.REWARDED_DESTROY_API)) SdkTestHost.awaitEvent(code)
        // Destroy is expected to empty the banner view MAX was given.
        assertEquals(0, (max.adView as ViewGroup).childCount)
        max.showInterstitial(max.activity)
        // After onDestroy, the interstitial loaded earlier can no longer be shown.
        assertEquals(plain("onInterstitialAdDisplayFailed", MaxAdapterError.AD_NOT_READY), max.calls.last())
    }

    @Test fun meltaVanErrorsMapToMaxErrorsCarryingTheirCodeAndMessage() {
        val expected = mapOf(2006 to MaxAdapterError.NO_FILL, 1001 to MaxAdapterError.NO_CONNECTION, 2001 to MaxAdapterError.NOT_INITIALIZED,
            2000 to MaxAdapterError.INVALID_CONFIGURATION, 2011 to MaxAdapterError.INVALID_CONFIGURATION,
            2003 to MaxAdapterError.INVALID_LOAD_STATE, 2008 to MaxAdapterError.INVALID_LOAD_STATE,
            2007 to MaxAdapterError.INTERNAL_ERROR, 1006 to MaxAdapterError.INTERNAL_ERROR)
        for ((code, max) in expected) {
            // Calls the mapper directly, with no server or SDK involved.
            val error = MeltaVanErrorMapper.toMaxAdapterError(MeltaVanError(code, "m$code"))
            // The code is the assertion message, so a failure names the MeltaVan code whose
            // mapping differs.
            assertEquals("$code", listOf(max.code, code, "m$code"), listOf(error.code, error.mediatedNetworkErrorCode, error.mediatedNetworkErrorMessage))
        }
    }
}
