/*
 * Exercises native ads against the local AdServer. A VelocityNativeAd loads through
 * /v3/mobile/load. Then either the app registers its own views for impression and click tracking,
 * or the SDK renders a VelocityNativeAdView whose player WebView the test drives by posting page
 * messages. The helpers at the bottom do the waiting: load and loadError wait on a Calls listener,
 * frames forces layout passes and drains the main looper, page feeds a message into the player,
 * and lastCommand reads the last script the SDK evaluated in the player. setUp starts the server
 * and SDK before each test, and tearDown stops them.
 */
package io.meltavan.sdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import io.meltavan.sdk.ads.nativead.VelocityNativeAdView
import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight
import io.meltavan.sdk.ads.theme.ad.AdColorScheme
import io.meltavan.sdk.ads.theme.ad.AdColors
import io.meltavan.sdk.ads.theme.ad.AdTextStyle
import io.meltavan.sdk.ads.theme.ad.AdTypography
import io.meltavan.sdk.ads.theme.ad.config.AdViewConfiguration
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdRequest
import io.meltavan.sdk.models.VelocityNativeAdViewRequest
import io.meltavan.sdk.sponsoredagent.SponsoredAgentActivity
import io.meltavan.stub.AdServer
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode
import java.util.concurrent.CopyOnWriteArrayList

/** Native ads: load, the app's own view, the SDK-rendered view, Compose, the plugin bridge, destroy. */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {

    /**
     * Set in setUp from SdkTestHost.start. It is used for its base URL, its received requests and
     * its tracking pings.
     */
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = SdkTestHost.start()
    }

    @After
    fun tearDown() = SdkTestHost.stop()

    @Test
    fun loadSendsTheRequestContextAndFillsAdData() {
        val calls = Calls()
        // The unit id has surrounding spaces and the history entry has an extra key. The body must
        // show the id trimmed and the entry cut down to role and content.
        val ad = load(
            VelocityNativeAdRequest.Builder(" native-chat ")
                .withPrompt("Which tent?")
                .withAIResponse("A light one.")
                .withConversationHistory(listOf(mapOf("role" to "user", "content" to "hi", "dropped" to Any())))
                .withAdditionalContext("camping")
                .includePreliminaryText(true)
                .build(),
            calls,
        )
        assertEquals(listOf("loaded"), calls.log)
        val body = JsonParser.parseString(SdkTestHost.awaitRequest("the load") { it.path == "/v3/mobile/load" }.body).asJsonObject
        assertEquals("native-chat", body["adUnitId"].asString)
        assertEquals("Which tent?", body["prompt"].asString)
        assertEquals("A light one.", body["aiResponse"].asString)
        assertEquals(JsonParser.parseString("""[{"role":"user","content":"hi"}]"""), body["messages"])
        assertEquals("camping", body["additionalContext"].asString)
        assertTrue(body["includePreliminaryText"].asBoolean)
        assertEquals("NativeAd", body["adFormat"].asString)

        val data = ad.data
        // The server numbers its ads, and n taken from the ad id predicts the other fields. For
        // example, ad id ad-7 gives n = 7, an icon URL ending in media/logo-7.png and a click URL
        // ending in landing/ad-7.
        val n = data.adId.removePrefix("ad-")
        val base = server.baseUrl()
        assertEquals("Stand-in title $n", data.title)
        assertEquals("Stand-in description for native-chat", data.description)
        assertEquals("Open", data.callToAction)
        assertEquals("Stand-in advertiser", data.advertiserName)
        assertEquals("Ad", data.badgeLabel)
        assertEquals("$base/media/logo-$n.png", data.advertiserIconUrl)
        // Images are looked up by aspect ratio, one list per ratio.
        assertEquals(listOf("$base/media/wide-$n.png"), data.getImages("1.91:1"))
        assertEquals(listOf("$base/media/square-$n.png"), data.getImages("1:1"))
        assertEquals("$base/landing/ad-$n", data.clickUrl)
        assertEquals("$base/t/ad-$n/impression", data.impressionUrl)
        assertEquals("Stand-in preliminary text $n", data.preliminaryText)
        val loadedEvent = SdkTestHost.awaitEvent(EventCode.NATIVE_AD_LOAD_CALLBACK_SUCCESS)
        assertEquals("template-1", loadedEvent["ad_template_id"].asString)
        // Only the request id's prefix is fixed; the rest varies per load.
        assertTrue(loadedEvent["request_id"].asString.startsWith("req-"))
    }

    @Test
    fun loadChecksAndFailures() {
        // Refused at once: a load in flight (2003), an ad already loaded (2008), destroyed (2010, checked before
        // "already loaded"), a blank unit id (2011), the SDK not initialised (2001); then the server's failures.
        val first = Calls()
        // The first load is left running so the next call overlaps it.
        val ad = VelocityNativeAd(VelocityNativeAdRequest.Builder("native-checks").build())
        ad.load(first)
        assertEquals(2003, loadError(ad))
        SdkTestHost.idleUntil("the first load") { first.log.isNotEmpty() }
        assertEquals(listOf("loaded"), first.log)
        assertEquals(2008, loadError(ad))
        ad.destroy()
        assertEquals(2010, loadError(ad))
        assertEquals(2011, loadError(VelocityNativeAd(VelocityNativeAdRequest.Builder("  ").build())))
        val fresh = VelocityNativeAd(VelocityNativeAdRequest.Builder("native-later").build())
        // fresh was built while the SDK was initialised, so the 2001 check happens at load time,
        // not at construction.
        SdkTestHost.resetSdk()
        assertEquals(2001, loadError(fresh))
        SdkTestHost.initSdk()
        // A failed load leaves the instance loadable.
        assertEquals(0, load(fresh))

        // Each of these unit ids makes the server answer in a way that yields its own failure
        // code.
        assertEquals(2006, load(VelocityNativeAd(VelocityNativeAdRequest.Builder("native-nofill").build())))
        assertEquals(2014, load(VelocityNativeAd(VelocityNativeAdRequest.Builder("native-notracker").build())))
        assertEquals(2009, load(VelocityNativeAd(VelocityNativeAdRequest.Builder("native-broken").build())))
    }

    @Test
    fun registeredViewCountsItsImpressionAtHalfVisibleAndOpensTheClick() {
        val calls = Calls()
        val ad = load(VelocityNativeAdRequest.Builder("native-own").build(), calls)
        val activity = activity()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val card = FrameLayout(activity)
        val cta = Button(activity)
        card.addView(cta)
        // At most 100 of its 250 px on screen.
        val screen = activity.resources.displayMetrics.heightPixels
        // A top margin of screen height minus 100 leaves at most 100 of the card's 250 px on
        // screen, 40%, which is under half.
        root.addView(card, FrameLayout.LayoutParams(200, 250).apply { topMargin = screen - 100 })
        ad.registerViewForInteraction(card, listOf(cta))
        // The frames give the visibility check a chance to run; with the card under half visible
        // there must be no impression yet.
        frames(activity)
        assertEquals(listOf("loaded"), calls.log)

        (card.layoutParams as FrameLayout.LayoutParams).topMargin = 0
        card.requestLayout()
        frames(activity)
        assertEquals(listOf("loaded", "impression"), calls.log)
        // The impression URL is pinged in the background, so the test waits until the server
        // records it.
        awaitPing("/t/${ad.data.adId}/impression")

        assertTrue(cta.performClick())
        assertEquals(listOf("loaded", "impression", "clicked"), calls.log)
        // The click opens clickUrl through an activity start on the application, read from
        // Robolectric's record of started activities.
        assertEquals(ad.data.clickUrl, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        awaitPing("/t/${ad.data.adId}/click")

        // After unregistering, the button has no click listener left, so performClick returns
        // false and no new callback arrives.
        ad.unregisterViewForInteraction()
        assertFalse(cta.performClick())
        assertEquals(listOf("loaded", "impression", "clicked"), calls.log)
    }

    @Test
    fun impressionIsCountedOnce() {
        val calls = Calls()
        val ad = load(VelocityNativeAdRequest.Builder("native-once").build(), calls)
        val activity = activity()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val first = View(activity)
        val second = View(activity)
        root.addView(first, FrameLayout.LayoutParams(200, 100))
        root.addView(second, FrameLayout.LayoutParams(200, 100).apply { topMargin = 100 })
        // The first view is visible and gets the impression. Registering a second visible view for
        // the same ad must not count another.
        ad.registerViewForInteraction(first, listOf(first))
        frames(activity)
        ad.registerViewForInteraction(second, listOf(second))
        root.requestLayout()
        frames(activity)
        assertEquals(listOf("loaded", "impression"), calls.log)
        SdkTestHost.awaitEvent(EventCode.NATIVE_AD_NETWORK_AD_SHOWN)
        // Exactly one impression ping reached the server.
        assertEquals(1, server.pings().count { it.endsWith("/impression") })
        // The unit's depth counts impressions alone: the next load of the unit goes one deeper.
        load(VelocityNativeAdRequest.Builder("native-once").build())
        val depths = server.received.filter { it.path == "/v3/mobile/load" }
            .map { JsonParser.parseString(it.body).asJsonObject["adUnitDepth"].asInt }
        // The first depth is whatever the server received; only the step of one between the two
        // loads is checked.
        assertEquals(listOf(depths[0], depths[0] + 1), depths)
    }

    @Test
    fun sponsoredAgentClickRequestsTheAgentScreen() {
        val calls = Calls()
        val ad = load(VelocityNativeAdRequest.Builder("native-agent").build(), calls)
        val activity = activity()
        val card = View(activity)
        activity.setContentView(card)
        ad.registerViewForInteraction(card, listOf(card))
        // For this unit a click starts SponsoredAgentActivity from the activity, with clickUrl in
        // an extra, instead of opening the URL through the application.
        card.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SponsoredAgentActivity::class.java.name, intent.component?.className)
        assertEquals(ad.data.clickUrl, intent.getStringExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_URL"))
        assertTrue("clicked" in calls.log)
        awaitPing("/t/${ad.data.adId}/click")
    }

    @Test
    fun sdkRenderedViewRendersThroughThePlayer() {
        val calls = Calls()
        // Two heights are offered for the rendered view; the page later picks one.
        val request = VelocityNativeAdViewRequest.Builder(
            "250-native-view",
            listOf(VelocityNativeAdViewHeight.HEIGHT_250, VelocityNativeAdViewHeight.HEIGHT_120),
        ).withAdViewConfiguration(
            AdViewConfiguration(
                colorScheme = AdColorScheme(light = AdColors(cardBackground = Color.Red)),
                adTypography = AdTypography(title = AdTextStyle(textSizeSp = 18f)),
                darkTheme = false,
                cornerRadiusDp = 12,
            ),
        ).build()
        val ad = load(request, calls)
        // Predicted from the template (no known family: the smallest height), not from the unit id.
        assertEquals(VelocityNativeAdView.viewTypeFor(VelocityNativeAdViewHeight.HEIGHT_120), ad.getViewType())
        val activity = activity()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val view = ad.createAdView(activity)!!
        root.addView(view)
        frames(activity)
        // Until the page reports a render, a placeholder shows at the predicted 120 dp.
        assertTrue(view.isPlaceholderVisibleForTesting)
        assertEquals(dp(view, 120), view.height)

        val player = view.playerSurface!!.player.webView
        // A "ready" message that lists capabilities makes the SDK send nativeInit, which is read
        // back as the last evaluated script.
        page(player, "ready", mapOf("capabilities" to listOf("banner", "native")))
        val init = lastCommand(player)
        assertEquals("nativeInit", init.getString("name"))
        val payload = init.getJSONObject("payload")
        assertEquals(ad.data.title, payload.getJSONObject("creative").getJSONObject("native").getJSONObject("assets").getString("title"))
        val config = payload.getJSONObject("config")
        // The requested heights arrive as strings in ascending order, the reverse of the order in
        // the request.
        assertEquals("""["120","250"]""", config.getJSONArray("requestedHeights").toString())
        assertEquals("light", config.getString("appearance"))
        val theme = config.getJSONObject("theme")
        assertEquals(12, theme.getInt("cornerRadius"))
        // Color.Red is sent as "#FF0000", and the title's 18 sp as a fontSize of 18.0.
        assertEquals("#FF0000", theme.getJSONObject("light").getString("cardBackground"))
        assertEquals(18.0, theme.getJSONObject("title").getDouble("fontSize"), 0.0)

        // effectiveRender must echo the bindId from nativeInit. It hides the placeholder, grows
        // the view to 250 dp, and getViewType then follows the rendered height.
        page(player, "effectiveRender", mapOf("bindId" to payload.getString("bindId"), "templateId" to "template-1", "height" to "250", "media" to "image"))
        frames(activity)
        assertFalse(view.isPlaceholderVisibleForTesting)
        assertEquals(dp(view, 250), view.height)
        assertEquals(VelocityNativeAdView.viewTypeFor(VelocityNativeAdViewHeight.HEIGHT_250), ad.getViewType())
        assertEquals(listOf("loaded"), calls.log)
        // The impression comes only with the page's "shown" message, not with the render.
        page(player, "shown", mapOf("omid" to "none"))
        frames(activity)
        assertEquals(listOf("loaded", "impression"), calls.log)
        awaitPing("/t/${ad.data.adId}/impression")
        // extra_data is itself a JSON string, parsed again to reach native_render.
        val render = JsonParser.parseString(SdkTestHost.awaitEvent(EventCode.NATIVE_AD_NETWORK_AD_SHOWN)["extra_data"].asString)
            .asJsonObject["native_render"].asJsonObject
        assertEquals("template-1", render["server_template_id"].asString)
        assertEquals(250, render["effective_height"].asInt)

        // A click-through of the page counts only as the click of a tap on the player.
        val click = mapOf("destination" to mapOf("kind" to "web", "url" to ad.data.clickUrl), "source" to "tap", "slot" to "native", "tapConsumed" to false)
        page(player, "clickThrough", click)
        // Without a tap first, the page's clickThrough is ignored.
        assertEquals(listOf("loaded", "impression"), calls.log)
        // tap sends a down and up pair at (10, 10) on the player, and after it the same message
        // counts as the click.
        tap(player)
        page(player, "clickThrough", click)
        assertEquals(listOf("loaded", "impression", "clicked"), calls.log)
        assertEquals(ad.data.clickUrl, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun pluginBridgeReportsRenderAndRenderFailureFromAnyThread() {
        val ad = load(VelocityNativeAdViewRequest.Builder("native-bridge").build())
        val activity = activity()
        val view = VelocityNativeAdView.create(activity, ad.getViewType())
        activity.setContentView(view)
        ad.bindAdView(view)
        val renders = CopyOnWriteArrayList<MeltaVanPluginBridge.NativeEffectiveRender>()
        val failures = CopyOnWriteArrayList<MeltaVanError>()
        // The listeners are set from a worker thread and reach the view later, so the test waits
        // until both fields are set.
        val worker = Thread {
            MeltaVanPluginBridge.setNativeEffectiveRenderListener(view) { renders += it }
            MeltaVanPluginBridge.setNativeRenderFailureListener(view) { failures += it }
        }
        worker.start()
        worker.join()
        SdkTestHost.idleUntil("the listeners") { view.effectiveRenderListener != null && view.renderFailureListener != null }
        val player = view.playerSurface!!.player.webView
        page(player, "ready", mapOf("capabilities" to listOf("native")))
        page(player, "effectiveRender", mapOf("bindId" to lastCommand(player).getJSONObject("payload").getString("bindId"), "height" to "120", "media" to "none"))
        val render = MeltaVanPluginBridge.NativeEffectiveRender(VelocityNativeAdViewHeight.HEIGHT_120, "none")
        assertEquals(listOf(render), renders)
        // The last render can also be read through the bridge for the view.
        assertEquals(render, MeltaVanPluginBridge.nativeEffectiveRender(view))

        // renderFailed gives 2015 to the failure listener, collapses the view to height 0, drops
        // the player surface, clears the stored render and emits NATIVE_AD_SHOW_FAILED.
        page(player, "renderFailed", mapOf("reason" to "template"))
        assertEquals(listOf(2015), failures.map { it.code })
        assertEquals(0, view.layoutParams.height)
        assertNull(view.playerSurface)
        assertNull(MeltaVanPluginBridge.nativeEffectiveRender(view))
        assertEquals(2015, SdkTestHost.awaitEvent(EventCode.NATIVE_AD_SHOW_FAILED)["error_code"].asInt)
    }

    @Test
    fun composeHostsTheRenderedViewAndTracksTheAppsContent() {
        val viewCalls = Calls()
        val viewAd = load(VelocityNativeAdViewRequest.Builder("native-compose-view").build(), viewCalls)
        val ownCalls = Calls()
        val ownAd = load(VelocityNativeAdRequest.Builder("native-compose").build(), ownCalls)
        val activity = activity()
        var onClick: (() -> Unit)? = null
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                Column {
                    // The rendered-view ad is hosted by its composable. The app's own content is a
                    // 100 dp Box, and the click lambda it receives is kept so the test can call
                    // it.
                    viewAd.createAdComposable()
                    ownAd.RegisterViewForInteraction { click ->
                        onClick = click
                        Box(Modifier.size(100.dp))
                    }
                }
            }
        })
        frames(activity)
        // The app's box is visible after the frames, so its impression arrives with no page
        // message.
        assertEquals(listOf("loaded", "impression"), ownCalls.log)
        onClick!!()
        assertEquals(listOf("loaded", "impression", "clicked"), ownCalls.log)
        assertEquals(ownAd.data.clickUrl, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        // currentAdView is the view that the composable created, driven by the same page messages
        // as a plain view.
        val view = viewAd.currentAdView!!
        val player = view.playerSurface!!.player.webView
        page(player, "ready", mapOf("capabilities" to listOf("native")))
        page(player, "effectiveRender", mapOf("bindId" to lastCommand(player).getJSONObject("payload").getString("bindId"), "height" to "120", "media" to "none"))
        page(player, "shown", mapOf("omid" to "none"))
        frames(activity)
        assertEquals(listOf("loaded", "impression"), viewCalls.log)
    }

    @Test
    fun destroyReleasesEverything() {
        val calls = Calls()
        val ad = load(VelocityNativeAdViewRequest.Builder("native-destroy").build(), calls)
        val activity = activity()
        val view = ad.createAdView(activity)!!
        activity.setContentView(view)
        val player = view.playerSurface!!.player.webView
        ad.registerViewForInteraction(view, listOf(view))
        // destroy must destroy the player WebView, detach the surface and remove the click
        // listener from the registered view.
        ad.destroy()
        assertTrue(player.destroyed)
        assertNull(view.playerSurface)
        assertFalse(view.hasOnClickListeners())
        // A "shown" message to the destroyed player must give no impression, and a later load is
        // refused with 2010.
        page(player, "shown", emptyMap())
        frames(activity)
        assertEquals(listOf("loaded"), calls.log)
        assertEquals(2010, loadError(ad))
    }

    /**
     * Records each callback as a word, in order, and keeps the last error. The list is thread-safe
     * because callbacks and the test both touch it.
     */
    private class Calls : VelocityNativeAdListener {
        val log = CopyOnWriteArrayList<String>()
        var error: MeltaVanError? = null
        override fun onAdLoaded(nativeAd: VelocityNativeAd) { log += "loaded" }
        override fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError) { this.error = error; log += "failed" }
        override fun onAdClicked(nativeAd: VelocityNativeAd) { log += "clicked" }
        override fun onAdImpression(nativeAd: VelocityNativeAd) { log += "impression" }
    }

    /** A started activity of an app whose theme is a Material one (VelocityNativeAdView is a MaterialCardView). */
    private fun activity(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        .apply { setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar) }

    /** Loads [request] and waits for the callback. */
    private fun load(request: VelocityNativeAdRequest, calls: Calls = Calls()): VelocityNativeAd =
        VelocityNativeAd(request).also { load(it, calls) }

    /** Loads [ad] and waits for the callback; the error code, or 0 when it loaded. */
    private fun load(ad: VelocityNativeAd, calls: Calls = Calls()): Int {
        ad.load(calls)
        // Any callback ends the wait, because loaded and failed each add one entry.
        SdkTestHost.idleUntil("the load callback") { calls.log.isNotEmpty() }
        // 0 when no error was recorded, meaning the ad loaded.
        return calls.error?.code ?: 0
    }

    /** A load refused at once: the error code. */
    private fun loadError(ad: VelocityNativeAd): Int {
        val calls = Calls()
        ad.load(calls)
        SdkTestHost.idleUntil("the refusal") { calls.log.isNotEmpty() }
        // A refused load must have called onAdFailedToLoad, so error is set here.
        return calls.error!!.code
    }

    /** Lets the main looper run a few traversals of the activity's window, as a painting page causes them. */
    private fun frames(activity: ComponentActivity) {
        // Five rounds of requestLayout, a 20 ms SdkTestHost.idleFor and a looper drain give
        // visibility checks and timed work several chances to run.
        repeat(5) {
            activity.window.decorView.requestLayout()
            SdkTestHost.idleFor(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Waits until this exact path appears among the server's pings.
     */
    private fun awaitPing(path: String) = SdkTestHost.idleUntil("ping $path") { path in server.pings() }

    /**
     * Converts dp to px and truncates, because view heights compare in px; at a density of 1.5,
     * for example, 120 dp is 180 px.
     */
    private fun dp(view: View, dp: Int) = (dp * view.resources.displayMetrics.density).toInt()

    companion object {
        /** A message of the player page, as the page would post it. */
        internal fun page(player: AdPlayerWebView, name: String, payload: Map<String, Any?>) {
            // Wraps the name and payload in an envelope with v 1 and type "event", passes it as a
            // string, then drains the main looper so its handling runs before the caller checks.
            player.receiveMessage(JSONObject(mapOf("v" to 1, "type" to "event", "name" to name, "payload" to payload)).toString())
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The user's tap on the player. */
        internal fun tap(player: AdPlayerWebView) {
            // Both events share one down time and event time, at (10, 10) with no meta state.
            val now = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                player.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
            }
        }

        /** The last message the SDK sent to the player page. */
        internal fun lastCommand(player: AdPlayerWebView): JSONObject {
            // The SDK calls receive(...) with a JSON string literal. The text between the first
            // "receive(" and the last ")" is read by JSONTokener as that string, then parsed again
            // as the message object.
            val script = shadowOf(player).lastEvaluatedJavascript
            val quoted = script.substringAfter("receive(").substringBeforeLast(")")
            return JSONObject(JSONTokener(quoted).nextValue() as String)
        }
    }
}
