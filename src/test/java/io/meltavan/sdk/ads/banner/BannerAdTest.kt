/*
 * Drives the banner ad flow end to end under Robolectric. Each test starts the test server through
 * SdkTestHost, gives it a 1000 ms impression dwell, initialises the SDK, and opens a focused,
 * visible activity whose vertical column holds the VelocityBannerAdViews. Ads load through one
 * shared listener that appends a string per callback to calls. The tests then act as the player
 * page: they feed JSON event messages into the AdPlayerWebView and advance the main looper's
 * clock. Results are read from three places: the callback list, the scripts the RecordingWebView
 * shadow kept, and the load requests, tracker pings and collector events the server received.
 */
package io.meltavan.sdk.ads.banner

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewRootImpl
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.gson.JsonParser
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.SdkTestHost.idleFor
import io.meltavan.sdk.SdkTestHost.idleUntil
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityBannerAd
import io.meltavan.sdk.models.VelocityBannerAdRequest
import io.meltavan.sdk.models.VelocityBannerAdSize
import io.meltavan.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import unnamed.EventCode
import unnamed.SdkInitializer
import java.util.concurrent.CopyOnWriteArrayList

/** Banner ads: load into VelocityBannerAdView, impression, click, video, player failure, move and destroy. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BannerAdTest.RecordingWebView::class])
class BannerAdTest {

    /** Keeps every script the SDK sends the player page (the plain shadow keeps only the last). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Shadow.extract returns this shadow per WebView, so each player keeps its own list, in
         * call order; commands() and the scripts[0] check read it.
         */
        val scripts = CopyOnWriteArrayList<String>()

        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            // A null script is stored as an empty string, so list positions still match the order
            // of calls.
            scripts.add(script ?: "")
            super.evaluateJavascript(script, callback)
        }
    }

    private lateinit var server: AdServer
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    private lateinit var column: LinearLayout
    /**
     * One entry per listener callback, in arrival order; failures carry their numeric code, so
     * whole lists such as ["loaded", "failed 2007"] can be compared.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Shared by every ad in a test, which is why load() clears calls before each load.
     */
    private val listener = object : VelocityBannerAdListener {
        override fun onAdLoaded(ad: VelocityBannerAd) { calls.add("loaded") }
        override fun onAdFailedToLoad(ad: VelocityBannerAd, error: MeltaVanError) { calls.add("failed ${error.code}") }
        override fun onAdClicked(ad: VelocityBannerAd) { calls.add("clicked") }
        override fun onAdImpression(ad: VelocityBannerAd) { calls.add("impression") }
    }

    @Before
    fun setUp() {
        // startServer rather than start, so the server's config can be changed before the SDK
        // initialises against it.
        server = SdkTestHost.startServer()
        // The dwell the impression tests time against: they advance 500 ms, see nothing, then 1000
        // ms more and see the impression.
        server.config["bannerImpressionDwellMs"] = 1000
        SdkTestHost.initSdk()
        // setup() takes the activity through create, start and resume, and the window is given
        // focus as a user-facing one would have.
        controller = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        activity = controller.get()
        appVisible(true)
        column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
    }

    @After
    fun tearDown() = SdkTestHost.stop()

    /** What the window manager tells the app's window when it is shown or hidden (Robolectric's leaves it hidden). */
    private fun appVisible(visible: Boolean) {
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(visible)
        // Lets what the visibility change posted to the main looper run before the test continues.
        idleFor(20)
    }

    /**
     * Appending to the column attaches and lays out the view; several views in one test stack
     * vertically.
     */
    private fun newView(): VelocityBannerAdView = VelocityBannerAdView(activity).also { column.addView(it) }

    private fun load(unit: String, size: VelocityBannerAdSize = VelocityBannerAdSize.BANNER, view: VelocityBannerAdView = newView()): VelocityBannerAd {
        calls.clear()
        val ad = VelocityBannerAd(VelocityBannerAdRequest.Builder(unit, size).build())
        ad.load(view, listener)
        // Returns after the first callback of any kind; callers then check calls to see which one
        // it was.
        idleUntil("the load of $unit") { calls.isNotEmpty() }
        return ad
    }

    /**
     * surfaceContent is null once the player has been torn down, as after the collapse in the
     * failure test, so this throws if called then.
     */
    private fun player(ad: VelocityBannerAd): AdPlayerWebView = ad.controller.surfaceContent!!.player

    /**
     * The payload is raw JSON and goes into the envelope unquoted, so callers pass "{}" or an
     * object literal.
     */
    private fun send(ad: VelocityBannerAd, name: String, payload: String = "{}") =
        player(ad).receiveMessage("""{"v":1,"type":"event","name":"$name","payload":$payload}""")

    /** The page starts, says ready and (for [shown]) that it painted, as the player page does. */
    private fun boot(ad: VelocityBannerAd, shown: Boolean = true) {
        val p = player(ad)
        // Robolectric's WebView loads no page, so the client's page-start callback is called by
        // hand with the player's own baseUrl; a player that never gets this is the one the failure
        // test sees rebuilt.
        p.webViewClient.onPageStarted(p, p.baseUrl, null)
        send(ad, "ready")
        if (shown) send(ad, "shown", """{"omid":"none"}""")
    }

    /** The names of the commands the SDK sent the page. */
    private fun commands(p: AdPlayerWebView): List<String> =
        Shadow.extract<RecordingWebView>(p).scripts.map { Regex("""\\"name\\":\\"(\w+)""").find(it)!!.groupValues[1] }

    /** The user taps the player (Robolectric's WebView measures 0 x 0, so the touch goes to it directly). */
    private fun tap(ad: VelocityBannerAd) {
        // Down and up share one timestamp as both down time and event time, at (10, 10) with no
        // meta state; this pair is what makes a later clickThrough count as a click.
        val t = SystemClock.uptimeMillis()
        player(ad).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        player(ad).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /**
     * source "privacy" marks the privacy button, which the click test shows opens the page without
     * counting as a click.
     */
    private fun click(ad: VelocityBannerAd, url: String, source: String = "tap") =
        send(ad, "clickThrough", """{"destination":{"kind":"web","url":"$url"},"source":"$source","slot":"html","tapConsumed":false}""")

    private fun events(code: EventCode) = SdkTestHost.events(code)

    /**
     * Waits for exactly count events, so an extra event arriving first makes it time out instead
     * of passing.
     */
    private fun awaitEvents(code: EventCode, count: Int) = idleUntil("$count $code") { events(code).size == count }

    /** Tracker pings the server received for [name] (the server names each tracker /t/<ad>/<name>). */
    private fun pings(name: String) = server.pings().count { it.endsWith("/$name") }

    /**
     * Only auction loads appear here; the mock units add none, which the first test checks.
     */
    private fun loadRequests() = server.received.filter { it.path == "/v3/mobile/load" }.map { JsonParser.parseString(it.body).asJsonObject }

    @Test
    fun loadsEachSizeAndCreativeIntoTheView() {
        // Sizes are asserted in pixels as round(dp × density): for instance a 300 dp width at
        // density 1.5 gives 450 px.
        val density = activity.resources.displayMetrics.density
        // Each case gives the unit, the size, the adType expected in the load request, and the
        // creative type expected in the first script; the custom and adaptive sizes both send
        // "Adaptive".
        val cases = listOf(
            Triple("banner-html", VelocityBannerAdSize.BANNER, "Banner" to "html"),
            Triple("mrec-image", VelocityBannerAdSize.MREC, "Mrec" to "image"),
            Triple("leaderboard-video", VelocityBannerAdSize.LEADERBOARD, "Leaderboard" to "video"),
            Triple("custom-html", VelocityBannerAdSize.custom(200, 0), "Adaptive" to "html"),
            Triple("adaptive-html", VelocityBannerAdSize.getAdaptiveBannerAdSize(activity, 360), "Adaptive" to "html"),
        )
        for ((unit, size, expected) in cases) {
            val view = newView()
            val ad = load(unit, size, view)
            assertEquals(unit, listOf("loaded"), calls)
            val request = loadRequests().last()
            assertEquals(unit, request["adUnitId"].asString)
            assertEquals(expected.first, request["adType"].asString)
            assertEquals(size.widthDp, request["adWidth"].asInt)
            assertEquals(size.heightDp, request["adHeight"].asInt)
            val p = player(ad)
            assertSame(view, p.parent)
            // Each player page is loaded with muted autoplay and the banner format as query
            // parameters.
            assertTrue(shadowOf(p).lastLoadedUrl.endsWith("velocity_player.html?autoplay=muted&format=banner"))
            boot(ad)
            // bannerInit must be sent before setVisible, and it is the first script that carries
            // the creative type.
            assertEquals(listOf("bannerInit", "setVisible"), commands(p).take(2))
            assertTrue(Shadow.extract<RecordingWebView>(p).scripts[0].contains("""\"type\":\"${expected.second}\""""))
            // Lets layout run so the view's measured width and height can be read.
            idleFor(20)
            assertEquals(Math.round(size.widthDp * density), view.width)
            assertEquals(Math.round(size.heightDp * density), view.height)
        }
        // One success event per case, five in all, reaching the collector asynchronously.
        awaitEvents(EventCode.BANNER_LOAD_CALLBACK_SUCCESS, 5)

        // A mock:// unit loads its canned creative without an auction; a non-banner mock tag fails, as no fill does.
        val requests = loadRequests().size
        val mock = load("mock://banner-html")
        assertEquals(listOf("loaded"), calls)
        assertTrue(player(mock).markup!!.contains("Test ad"))
        load("mock://interstitial-html")
        assertEquals(listOf("failed 2007"), calls)
        // Neither mock load reached the load endpoint.
        assertEquals(requests, loadRequests().size)
        load("banner-nofill")
        assertEquals(listOf("failed 2006"), calls)
        // The failure event arrives after the callback, so the test waits for one carrying code
        // 2006.
        idleUntil("the failure event") { events(EventCode.BANNER_LOAD_CALLBACK_FAILED).any { it["error_code"].asInt == 2006 } }
    }

    @Test
    fun loadChecksRunInTheCodesOrder() {
        val view = newView()
        // Every attempt reuses one view; single() also fails the test if a load gives more than
        // one callback.
        fun code(ad: VelocityBannerAd): String {
            calls.clear()
            ad.load(view, listener)
            idleUntil("the load callback") { calls.isNotEmpty() }
            return calls.single()
        }
        fun ad(unit: String) = VelocityBannerAd(VelocityBannerAdRequest.Builder(unit, VelocityBannerAdSize.BANNER).build())

        // Destroyed comes first; a load in flight rejects a second one.
        assertEquals("failed 2010", code(ad(" ").also { it.destroy() }))
        val loaded = ad("banner-html")
        calls.clear()
        // The second call's rejection comes back before the first load completes, hence failed
        // before loaded in the list.
        loaded.load(view, listener)
        loaded.load(view, listener)
        idleUntil("both callbacks") { calls.size == 2 }
        assertEquals(listOf("failed 2003", "loaded"), calls)
        // With the SDK not initialised: a loaded ad (2008) and a blank unit (2011) come before it (2001),
        // initialising (2002) before a missing configuration (2007).
        SdkTestHost.resetSdk()
        // loaded is the ad that finished loading above; resetSdk made the SDK uninitialised again.
        assertEquals("failed 2008", code(loaded))
        assertEquals("failed 2011", code(ad(" ")))
        val fresh = ad("banner-html")
        assertEquals("failed 2001", code(fresh))
        // Setting the state directly puts the SDK in the initialising state without running an
        // init.
        SdkInitializer.state = SdkInitializer.InitState.IN_PROGRESS
        assertEquals("failed 2002", code(fresh))
        // resetSdk left SdkConfig.instance null, so marking the state initialised leaves the SDK
        // without a configuration.
        SdkInitializer.state = SdkInitializer.InitState.INITIALIZED
        assertEquals("failed 2007", code(fresh))
        // None of the rejections used the ad up.
        SdkTestHost.resetSdk()
        SdkTestHost.initSdk()
        assertEquals("loaded", code(fresh))
    }

    @Test
    fun impressionFiresOnceWhenShownAndVisibleForTheDwell() {
        val ad = load("banner-html")
        // Booted but not shown: three seconds on screen must not produce an impression.
        boot(ad, shown = false)
        idleFor(3000)
        assertEquals(listOf("loaded"), calls)
        send(ad, "shown", """{"omid":"none"}""")
        // 500 ms is under the 1000 ms dwell, so nothing yet; the next 1000 ms take it to 1500 ms.
        idleFor(500)
        assertEquals(listOf("loaded"), calls)
        idleFor(1000)
        // The tracker ping travels over the network off the main thread, so this waits in real
        // time instead of advancing the clock.
        idleUntil("the impression tracker") { pings("impression") == 1 }
        assertEquals(listOf("loaded", "impression"), calls)
        awaitEvents(EventCode.BANNER_IMPRESSION, 1)
        // Shown again, hidden and back: no second impression.
        send(ad, "shown", """{"omid":"none"}""")
        column.visibility = View.GONE
        column.visibility = View.VISIBLE
        idleFor(3000)
        assertEquals(listOf("loaded", "impression"), calls)
        assertEquals(1, events(EventCode.BANNER_IMPRESSION).size)
        assertEquals(1, pings("impression"))
    }

    @Test
    fun impressionNeedsHalfTheBannerVisibleWithoutABreak() {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val inner = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val screen = activity.resources.displayMetrics.heightPixels
        // Spacers twice the screen height above and below keep the banner off screen until the
        // view is scrolled.
        inner.addView(View(activity), LinearLayout.LayoutParams(1, screen * 2))
        val view = VelocityBannerAdView(activity)
        inner.addView(view)
        inner.addView(View(activity), LinearLayout.LayoutParams(1, screen * 2))
        scroll.addView(inner)
        activity.setContentView(scroll)
        val ad = load("mrec-html", VelocityBannerAdSize.MREC, view)
        boot(ad)
        idleFor(3000)
        assertEquals(listOf("loaded"), calls)
        val height = view.height
        val top = view.top
        val viewport = scroll.height
        // 40 % on screen at the bottom edge: not counted.
        scroll.scrollTo(0, top - viewport + height * 4 / 10)
        idleFor(3000)
        assertEquals(listOf("loaded"), calls)
        // 60 % on screen, but for less than the dwell, then out again: the dwell starts over.
        scroll.scrollTo(0, top - viewport + height * 6 / 10)
        idleFor(500)
        scroll.scrollTo(0, 0)
        idleFor(500)
        scroll.scrollTo(0, top - viewport + height * 6 / 10)
        // Had the first 500 ms counted, 1500 ms would be reached here; no impression shows the
        // dwell restarted when the banner left.
        idleFor(1000)
        assertEquals(listOf("loaded"), calls)
        idleFor(500)
        assertEquals(listOf("loaded", "impression"), calls)
    }

    @Test
    fun clickOpensTheDestinationAndFiresClickTrackersOnce() {
        val view = newView()
        val ad = load("banner-html", view = view)
        boot(ad)
        // Without a tap the destination still opens, but no click counts.
        click(ad, "${server.baseUrl()}/landing/x")
        // nextStartedActivity consumes the intent, so the later check sees only the opening that
        // follows the tap.
        assertEquals("${server.baseUrl()}/landing/x", shadowOf(activity).nextStartedActivity.dataString)
        tap(ad)
        click(ad, "${server.baseUrl()}/landing/x")
        // Two clickThroughs after one tap still give one click ping.
        click(ad, "${server.baseUrl()}/landing/x")
        idleUntil("the click tracker") { pings("click") == 1 }
        assertEquals("${server.baseUrl()}/landing/x", shadowOf(activity).nextStartedActivity.dataString)
        // Impressions are filtered out because only the clicks are checked here.
        assertEquals(listOf("loaded", "clicked"), calls.filter { it != "impression" })
        awaitEvents(EventCode.BANNER_CLICKED, 1)
        // The privacy button opens the privacy page and is no ad click.
        shadowOf(activity).clearNextStartedActivities()
        click(ad, "${server.baseUrl()}/privacy", source = "privacy")
        assertEquals("${server.baseUrl()}/privacy", shadowOf(activity).nextStartedActivity.dataString)
        idleFor(100)
        assertEquals(1, pings("click"))
        assertEquals(1, calls.count { it == "clicked" })
    }

    @Test
    fun videoFiresProgressTrackersAndPausesInTheBackground() {
        val view = newView()
        // The unit name asks for a creative with an Open Measurement session, which the assertions
        // below read.
        val ad = load("mrec-video-omid", VelocityBannerAdSize.MREC, view)
        boot(ad)
        for (name in listOf("videoStart", "firstQuartile", "midpoint", "thirdQuartile", "muted", "unmuted")) send(ad, name)
        // Open Measurement hears the muted start at volume 0, then the mute and the unmute.
        val omid = ad.controller.surfaceContent!!.omidSession.adSession!!.events
        assertEquals(listOf("start:15.0:0.0", "volumeChange:0.0", "volumeChange:1.0"), omid.filter { it.startsWith("start") || it.startsWith("volume") })
        // The click of a video pings its click trackers, not its impression trackers.
        tap(ad)
        click(ad, "${server.baseUrl()}/landing/x")
        // Tracker names differ from event names: "muted" is pinged as "mute" and "videoStart" as
        // "start".
        idleUntil("the video trackers") { listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "mute", "unmute", "click").all { pings(it) == 1 } }
        // Stopping the activity and hiding the app's window both happen before the return, as when
        // the app goes to the background.
        controller.pause().stop()
        appVisible(false)
        controller.restart().start().resume()
        appVisible(true)
        idleUntil("the pause and resume trackers") { pings("pause") == 1 && pings("resume") == 1 }
        val sent = commands(player(ad))
        // Both commands must have been sent, and pause before resume.
        assertTrue(sent.toString(), sent.indexOf("pause") in 0 until sent.indexOf("resume"))
        send(ad, "videoComplete")
        idleUntil("the complete tracker") { pings("complete") == 1 }
        // 1500 ms passes the dwell, so the impression of the video banner comes only now, after
        // its completion.
        idleFor(1500)
        idleUntil("the impression tracker") { pings("impression") == 1 }
        assertEquals(1, pings("click"))
    }

    /**
     * A renderer that crashed, as passed to onRenderProcessGone in the failure test.
     */
    private val rendererGone = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    @Test
    fun playerFailureRebuildsOnceThenCollapsesTheView() {
        // Before the impression: the page never starts; the player is rebuilt once, then the load fails.
        val first = newView()
        val ad = load("banner-html", view = first)
        val original = player(ad)
        // Ten seconds without a page start: the player is replaced by a new one in the same view
        // and the old one is detached.
        idleFor(10_000)
        val rebuilt = player(ad)
        assertTrue(rebuilt !== original && rebuilt.parent === first && original.parent == null)
        // The rebuilt player also never starts, so after ten more seconds the load fails, even
        // though loaded was already reported.
        idleFor(10_000)
        assertEquals(listOf("loaded", "failed 2007"), calls)
        assertNull(ad.controller.surfaceContent)
        awaitEvents(EventCode.BANNER_LOAD_CALLBACK_FAILED, 1)
        assertEquals(2007, events(EventCode.BANNER_LOAD_CALLBACK_FAILED).single()["error_code"].asInt)
        // Lets layout run so the collapsed height can be read.
        idleFor(20)
        assertEquals(0, first.height)

        // After the impression: the renderer dies twice; the second loss is an event, not a callback.
        val second = newView()
        val shown = load("banner-html", view = second)
        boot(shown)
        // Passes the dwell so the impression has fired before the renderer is lost.
        idleFor(1500)
        player(shown).webViewClient.onRenderProcessGone(player(shown), rendererGone)
        idleFor(20)
        // The first loss rebuilt the player; booting the new one lets its loss be the second.
        boot(shown)
        player(shown).webViewClient.onRenderProcessGone(player(shown), rendererGone)
        idleFor(20)
        assertEquals(listOf("loaded", "impression"), calls)
        awaitEvents(EventCode.BANNER_PLAYER_LOST_AFTER_IMPRESSION, 1)
        assertEquals(0, second.height)
    }

    @Test
    fun updateViewMovesTheAdAndDestroyTearsItDown() {
        val first = newView()
        val ad = load("banner-html", view = first)
        boot(ad, shown = false)
        val p = player(ad)
        val second = newView()
        // The same player instance moves to the new view and leaves the old one empty.
        ad.updateView(second)
        assertSame(second, p.parent)
        assertEquals(0, first.childCount)
        // The impression tracks the new view; nothing was loaded again.
        send(ad, "shown", """{"omid":"none"}""")
        idleFor(1500)
        assertEquals(listOf("loaded", "impression"), calls)
        // Moving the ad made no new load request.
        assertEquals(1, loadRequests().size)
        ad.destroy()
        idleFor(20)
        assertEquals(0, second.childCount)
        assertTrue(p.destroyed)
        SdkTestHost.awaitEvent(EventCode.BANNER_DESTROY_API)
        calls.clear()
        // A destroyed ad refuses any later load with the destroyed code.
        ad.load(second, listener)
        idleUntil("the callback") { calls.isNotEmpty() }
        assertEquals(listOf("failed 2010"), calls)
    }
}
