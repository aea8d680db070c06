/*
 * Exercises VelocityInterstitialAd from load through show and destroy against the AdServer the SDK
 * host starts. The tests check the requests it sends, the callback sequence FullscreenDriver
 * records, the reported events, and the numeric code of each refused load or show. loaded waits
 * for one more onAdLoaded than the driver already had. loadCode gives a fresh driver exactly one
 * callback and parses its error code. Tests touch process-wide state such as the registry, the
 * init state and the active ad counter. setUp therefore resets the driver's fullscreen state, and
 * a test that changes other shared state restores it.
 */
package io.meltavan.sdk.fullscreen

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.WindowInsets
import io.meltavan.sdk.MeltaVan
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.models.MeltaVanInitRequest
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.stub.AdServer
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ActiveAdCounter
import unnamed.ConcurrentRegistry
import unnamed.EventCode
import unnamed.InterstitialAdController
import unnamed.PendingShowTracker
import unnamed.SdkInitializer

/** The interstitial's jobs from the public API to the stand-in server and the ad screen, and their failure codes. */
@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    /**
     * setUp's server; dismissalFreesTheCreativeSlotAndSpendsTheAd replaces it with a newly started
     * one so it can set config before init.
     */
    private lateinit var server: AdServer
    private val d = FullscreenDriver()

    @Before fun setUp() {
        server = SdkTestHost.start()
        FullscreenDriver.reset()
    }

    @After fun tearDown() = SdkTestHost.stop()

    /**
     * Builds an ad for unit without loading it.
     */
    private fun ad(unit: String = "unit-html") = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder(unit).build())

    /** Loads a new ad and waits for its own onAdLoaded (the driver may hold an earlier one). */
    private fun loaded(unit: String = "unit-html", driver: FullscreenDriver = d): VelocityInterstitialAd {
        // Counts the earlier onAdLoaded calls so a second load on the same driver waits for its
        // own; with one already recorded, the wait ends at two.
        val before = driver.calls.count { it == "onAdLoaded" }
        return ad(unit).also { ad ->
            ad.load(driver.listener)
            SdkTestHost.idleUntil("another onAdLoaded", FullscreenDriver.WAIT_MS) { driver.calls.count { it == "onAdLoaded" } > before }
        }
    }

    /** The code of the one callback [load] gives a fresh listener. */
    private fun loadCode(load: (FullscreenDriver) -> Unit): Int {
        // A fresh driver keeps calls to this load's callbacks alone; single() fails if more than
        // one arrives.
        val driver = FullscreenDriver()
        load(driver)
        // The prefix onAd matches any callback.
        driver.await("onAd")
        // Takes the digits between '(' and ':', so onAdFailedToLoad(2011: ...) gives 2011; a
        // callback without an error has no such part, so loadCode is only used where a failure is
        // expected.
        return driver.calls.single().substringAfter('(').substringBefore(':').toInt()
    }

    @Test fun loadFetchesTheAdAndMakesItReady() {
        // Spaces around the unit id are trimmed, since the auction body carries unit-html.
        val ad = ad(" unit-html ")
        assertFalse(ad.isReady())
        ad.load(d.listener)
        d.await("onAdLoaded")
        assertTrue(ad.isReady())
        // awaitRequest waits for a request matching the predicate; the load posts its auction body
        // to /v3/mobile/load.
        val auction = JSONObject(SdkTestHost.awaitRequest("the auction") { it.path == "/v3/mobile/load" }.body)
        assertEquals("unit-html", auction.getString("adUnitId"))
        assertEquals("Interstitial", auction.getString("adFormat"))
        // A theme fetch under /theme/ also follows the load.
        SdkTestHost.awaitRequest("the theme") { it.path.startsWith("/theme/") }
        // What the loaded ad reports carries the auction's request id (the merged load config).
        val requestId = SdkTestHost.awaitEvent(EventCode.INTERSTITIAL_AUCTION_SUCCESS).get("request_id")
        assertNotNull(requestId)
        assertEquals(requestId, SdkTestHost.awaitEvent(EventCode.INTERSTITIAL_IS_READY_API_TRUE).get("request_id"))
    }

    @Test fun showPresentsTheCreativeAndReportsInOrder() {
        val ad = loaded()
        // The rewarded extra is read with a default of true, so the assertion also fails if the
        // extra is absent.
        val intent = d.show { ad.show(it) }!!
        assertFalse(intent.getBooleanExtra(FullscreenAdPresenter.EXTRA_IS_REWARDED, true))
        assertTrue(d.presenter is HtmlCreativeSurface)
        assertTrue(d.player.markup!!.contains("Stand-in ad"))
        // Immersive: the status and navigation bars are hidden.
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // Masking the requested visible types with both bar types must give zero.
        assertEquals(0, d.activity.window.insetsController!!.requestedVisibleTypes and bars)
        // The show marker: written for the show, marked surface-started once the screen is up, gone once shown.
        val marker = File(
            RuntimeEnvironment.getApplication().noBackupFilesDir,
            "io.meltavan.sdk/pending_fullscreen_shows/${PendingShowTracker.processId}.json",
        )
        SdkTestHost.idleUntil("the surface-started marker") {
            marker.exists() && JSONObject(marker.readText()).optBoolean("surface_started")
        }
        // ready, shown, tap, clickThrough and close yield shown, impression, clicked and dismissed
        // in that order.
        d.ready()
        d.shown()
        d.tap()
        d.clickThrough()
        d.close()
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdClicked", "onAdDismissed"), d.calls)
        d.awaitPings("impression", "click")
        SdkTestHost.idleUntil("the marker's removal") { !marker.exists() }
        // A shown ad is spent and no longer ready.
        assertFalse(ad.isReady())
    }

    @Test fun destroyCancelsTheLoadAndClosesTheShow() {
        // A separate driver keeps the two destroyed ads' callbacks apart from d.
        val loading = FullscreenDriver()
        val cancelled = ad()
        cancelled.load(loading.listener)
        cancelled.destroy()
        // Loaded, its onAdLoaded waiting on the main thread, then destroyed: the callback is dropped.
        val queued = ad()
        queued.load(loading.listener)
        val end = System.currentTimeMillis() + FullscreenDriver.WAIT_MS
        // Polls on the real clock without idling the main looper, so the ad reaches READY while
        // its onAdLoaded is still queued when destroy runs.
        while (queued.controller.state.currentState() != AdStateMachine.AdState.READY && System.currentTimeMillis() < end) Thread.sleep(10)
        queued.destroy()
        val showing = loaded()
        d.show { showing.show(it) }
        d.ready()
        d.shown()
        // Destroying a showing ad finishes its screen, and no onAdDismissed follows.
        showing.destroy()
        SdkTestHost.idleUntil("the screen to close") { d.activity.isFinishing }
        d.finish()
        // A destroyed ad calls its listener no more.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression"), d.calls)
        assertEquals(emptyList<String>(), loading.calls)
        assertEquals(0, ActiveAdCounter.counter.get())
        // Loading a destroyed ad fails with 2010.
        assertEquals(2010, loadCode { cancelled.load(it.listener) })
        // Showing the destroyed ad gives no callback, only a show-failed event carrying 2010.
        showing.show(d.app)
        SdkTestHost.idleUntil("the refused show") { SdkTestHost.events(EventCode.INTERSTITIAL_SHOW_FAILED).isNotEmpty() }
        assertEquals(2010, SdkTestHost.events(EventCode.INTERSTITIAL_SHOW_FAILED).single().get("error_code").asInt)
    }

    @Test fun tapsOpenTheDestinationAndCountOneClickEach() {
        val ad = loaded("unit-image")
        d.show { ad.show(it) }
        d.ready()
        d.shown()
        // The expected landing is the clickDestination url from the image creative's init message.
        val image = d.creative()
        val landing = image.getJSONObject("clickDestination").getString("url")
        // Without a tap the destination opens but no click counts.
        d.clickThrough()
        assertEquals(landing, d.opened()!!.dataString)
        // One tap, one click, however many click-throughs follow it.
        d.tap()
        d.clickThrough()
        d.clickThrough()
        assertEquals(landing, d.opened()!!.dataString)
        assertEquals(landing, d.opened()!!.dataString)
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdClicked"), d.calls)
        // A store link goes to the Play Store app when it is there.
        shadowOf(d.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
        })
        d.tap()
        d.clickThrough("market://details?id=com.example.game")
        assertEquals("com.android.vending", d.opened()!!.`package`)
        // An intent: link is opened as a browsable intent, its own target and flags dropped.
        d.tap()
        d.clickThrough("intent://details?id=com.example.game#Intent;scheme=market;component=com.example/.Evil;end")
        val link = d.opened()!!
        assertEquals("market://details?id=com.example.game", link.dataString)
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(link.component)
                // A blocked scheme opens nothing.
        d.tap()
        d.clickThrough("javascript:alert(1)")
        assertNull(d.opened())
        // The privacy icon opens its page and is no click.
        d.clickThrough(image.getString("privacyUrl"), source = "privacy", slot = "privacy")
        assertEquals(image.getString("privacyUrl"), d.opened()!!.dataString)
        SdkTestHost.awaitEvent(EventCode.INTERSTITIAL_INFO_PRESSED)
        // The taps before the first click-through, the market link and the intent link count; the
        // blocked link and the privacy page add none.
        assertEquals(3, d.calls.count { it == "onAdClicked" })
        SdkTestHost.idleUntil("three click pings", FullscreenDriver.WAIT_MS) { d.pings().count { it == "click" } == 3 }
        // Popups only within the tap window.
        SdkTestHost.idleFor(d.player.clickGate.tapWindowMillis + 1)
        assertFalse(d.openPopup())
        d.tap()
        assertTrue(d.openPopup())
    }

    @Test fun refusedLoadsGetTheirCodes() {
        // A unit of spaces only gives 2011, and a unit without fill gives 2006.
        assertEquals(2011, loadCode { ad("  ").load(it.listener) })
        assertEquals(2006, loadCode { ad("unit-nofill").load(it.listener) })
        val twice = ad()
        val first = FullscreenDriver()
        twice.load(first.listener)
        // A second load while the first is still running gives 2003; once the ad has loaded,
        // another load gives 2008.
        assertEquals(2003, loadCode { twice.load(it.listener) })
        first.await("onAdLoaded")
        assertEquals(2008, loadCode { twice.load(it.listener) })
        // Without the vlcBidder registry entry a load gives 2009; finally puts the entry back for
        // later tests in the process.
        val bidder = ConcurrentRegistry.registry.remove("vlcBidder")
        try {
            assertEquals(2009, loadCode { ad().load(it.listener) })
        } finally {
            ConcurrentRegistry.registry["vlcBidder"] = bidder
        }
        SdkTestHost.resetSdk()
        // Before init a load gives 2001.
        assertEquals(2001, loadCode { ad().load(it.listener) })
        server.initGate = CountDownLatch(1)
        MeltaVan.initSDK(RuntimeEnvironment.getApplication(), MeltaVanInitRequest.Builder(SdkTestHost.APP_KEY).build(), SdkTestHost.InitCallback())
        // While initGate holds the server's init answer, a load gives 2002; counting down releases
        // init, and the test waits until the state is INITIALIZED.
        assertEquals(2002, loadCode { ad().load(it.listener) })
        server.initGate!!.countDown()
        SdkTestHost.idleUntil("the init", FullscreenDriver.WAIT_MS) { SdkInitializer.state == SdkInitializer.InitState.INITIALIZED }
    }

    @Test fun refusedShowsGetTheirCodes() {
        val app = d.app
        val loading = ad()
        loading.load(d.listener)
        // Showing before the load completes fails with 2007, and the load still delivers
        // onAdLoaded afterwards.
        loading.show(app)
        d.await("onAdFailedToShow(2007")
        d.await("onAdLoaded")
        val expiring = ad()
        // An expiration of 0 ms makes the ad expire as soon as it loads, so isReady is false and
        // show gives 2005.
        expiring.controller = InterstitialAdController(expiring, expirationMillis = 0L)
        val expired = FullscreenDriver()
        expiring.load(expired.listener)
        expired.await("onAdLoaded")
        assertFalse(expiring.isReady())
        expiring.show(expired.app)
        expired.await("onAdFailedToShow(2005")
        // A launch whose screen never comes up fails after the start watchdog; the ad stays ready.
        val unstarted = FullscreenDriver()
        val ad = loaded(driver = unstarted)
        ad.show(unstarted.app)
        // Idles past the start watchdog while nothing brings up the screen.
        SdkTestHost.idleFor(FullscreenAdPresenter.DEFAULT_START_TIMEOUT_MS)
        unstarted.await("onAdFailedToShow(2007")
        assertTrue(ad.isReady())
        // While it shows: neither it nor another ad shows again.
        val other = loaded()
        // This time the driver brings the screen up, so a second show of this ad and a show of
        // another loaded ad both fail with 2007.
        unstarted.show { ad.show(it) }
        ad.show(unstarted.app)
        unstarted.await("onAdFailedToShow(2007: This ad is already being shown.")
        other.show(d.app)
        d.await("onAdFailedToShow(2007: Another fullscreen ad is showing")
    }

    @Test fun dismissalFreesTheCreativeSlotAndSpendsTheAd() {
        server = SdkTestHost.startServer()
        // A creative cap of 1 is set before init.
        server.config["fullscreenCreativeCap"] = 1
        SdkTestHost.initSdk()
        // An expired ad reloads into the slot it holds, and gives it back when destroyed.
        val expiring = ad()
        expiring.controller = InterstitialAdController(expiring, expirationMillis = 0L)
        val e = FullscreenDriver()
        expiring.load(e.listener)
        e.await("onAdLoaded")
        // Loading an expired ad again reloads it into the slot it holds, giving a second
        // onAdLoaded and no error.
        expiring.load(e.listener)
        SdkTestHost.idleUntil("the reload", FullscreenDriver.WAIT_MS) { e.calls.size == 2 }
        assertEquals(listOf("onAdLoaded", "onAdLoaded"), e.calls)
        // Destroying the ad gives its slot back for the next load.
        expiring.destroy()
        val shown = loaded()
        val waiting = ad()
        // While shown holds the one slot, another load gets 2006.
        assertEquals(2006, loadCode { waiting.load(it.listener) })
        d.show { shown.show(it) }
        d.ready()
        d.shown()
        d.close()
        // The close freed the slot, so this load now succeeds.
        waiting.load(d.listener)
        SdkTestHost.idleUntil("the second load") { d.calls.count { it == "onAdLoaded" } == 2 }
        // Loading the spent ad again gives 2012, and showing it fails with 2012 too.
        assertEquals(2012, loadCode { shown.load(it.listener) })
        shown.show(d.app)
        d.await("onAdFailedToShow(2012")
    }
}
