/*
 * Tests the sponsored agent screen under Robolectric. setUp zeroes FullscreenPresenter's two
 * tokens, ends any PageWarmer session and loads a native ad for "unit-agent". It then registers a
 * button for that ad, so a click on the button acts as the ad's tap. openScreen taps and builds
 * SponsoredAgentActivity from the intent the tap started. The root(), webView() and closeButton()
 * helpers read that screen's root group: child 0 is the WebView and child 1 is the close button.
 * The tests cover the launch intent and the shared fullscreen slot in TimingCounters, URL checks,
 * load timers and errors, page messages, the file input, and the cleanup of session files and the
 * cache sweep.
 */
package io.meltavan.sdk.sponsoredagent

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import androidx.core.view.WindowInsetsControllerCompat
import io.meltavan.sdk.R
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.SdkTestHost.events
import io.meltavan.sdk.SdkTestHost.idleFor
import io.meltavan.sdk.SdkTestHost.idleUntil
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdRequest
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.EventCode
import unnamed.FullscreenPresenter
import unnamed.PageWarmer
import unnamed.PreferenceStore
import unnamed.Surfaces
import unnamed.TimingCounters

/** The sponsored agent screen, opened by a tap on a sponsored_agent native ad of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SponsoredAgentTest {

    private lateinit var host: Activity
    private lateinit var button: View
    /**
     * Counts onAdClicked calls, so a refused launch can be shown to report no click.
     */
    private var clicks = 0
    private val logs get() = SdkTestHost.logs

    @Before
    fun setUp() {
        SdkTestHost.start()
        // activeToken and clickToken are reached through the presenter type rather than an
        // instance, so a value left by an earlier test would carry over. Zeroing them and
        // finishing any warm-up session as "cancelled" starts each test from an empty slot.
        FullscreenPresenter.activeToken.set(0)
        FullscreenPresenter.clickToken.set(0)
        PageWarmer.currentSession?.let { PageWarmer.finish(it, "cancelled") }
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = VelocityNativeAd(VelocityNativeAdRequest.Builder("unit-agent").build())
        var loaded = false
        ad.load(object : VelocityNativeAdListener {
            override fun onAdLoaded(nativeAd: VelocityNativeAd) { loaded = true }
            override fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError) {}
            override fun onAdClicked(nativeAd: VelocityNativeAd) { clicks++ }
        })
        // Waits for onAdLoaded before the button is registered for the ad.
        idleUntil("the agent ad") { loaded }
        button = Button(host)
        host.setContentView(button)
        // The button is both the ad view and its only clickable view, so performClick on it is the
        // ad tap that starts the screen.
        ad.registerViewForInteraction(button, listOf(button))
    }

    @After
    fun tearDown() {
        SdkTestHost.stop()
    }

    /** Taps the ad and brings up the screen the tap started. */
    private fun openScreen(): ActivityController<SponsoredAgentActivity> {
        button.performClick()
        // nextStartedActivity takes the tap's intent off Robolectric's queue of started
        // activities; setup() then runs create, start and resume with it.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(SponsoredAgentActivity::class.java, intent).setup()
    }

    private fun webView(screen: Activity) = root(screen).getChildAt(0) as WebView
    private fun closeButton(screen: Activity) = root(screen).getChildAt(1)
    private fun root(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /** The sponsored_agent part of the load-timing event with [outcome]. */
    private fun timing(outcome: String) = events(EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING)
        .map { JsonParser.parseString(it.get("extra_data").asString).asJsonObject.getAsJsonObject("sponsored_agent") }
        .single { it.get("outcome").asString == outcome }

    /**
     * Builds a message as the page posts it: page("close") gives
     * {"source":"velocity-sponsored-agent","type":"close"}. fields is raw JSON placed after type,
     * so it must begin with a comma.
     */
    private fun page(type: String, fields: String = "") = """{"source":"velocity-sponsored-agent","type":"$type"$fields}"""

    @Test
    fun tapOnAgentAdStartsTheScreenInTheFullscreenSlot() {
        // The impression warms the agent page (the page answers through its title), then the click path.
        idleUntil("the warm-up") { host.window.decorView.requestLayout(); idleFor(20); PageWarmer.currentSession != null }
        val warm = PageWarmer.currentSession!!.webView!!
        assertTrue(shadowOf(warm).lastLoadedUrl.endsWith("#velocity-warm"))
        // The title answers the warm-up; the warmer then loads the click-path fragment, which is
        // answered the same way before the tap.
        shadowOf(warm).webChromeClient!!.onReceivedTitle(warm, "velocity-warm:ok")
        assertTrue(shadowOf(warm).lastLoadedUrl.endsWith("#velocity-warm-path"))
        shadowOf(warm).webChromeClient!!.onReceivedTitle(warm, "velocity-warm:path-ok")
        button.performClick()

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(SponsoredAgentActivity::class.java.name, intent.component?.className)
        val url = intent.getStringExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_URL")!!
        assertTrue(url, url.startsWith(SdkTestHost.server.baseUrl() + "/agent/ad-"))
        val token = intent.getLongExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_SESSION_TOKEN", 0)
        // The token in the intent is the value the launch wrote into the fullscreen slot.
        assertEquals(token, TimingCounters.fullscreenSlot.get())
        assertEquals(5_000L, intent.getLongExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_EMERGENCY_CLOSE_DELAY_MS", 0))
        assertEquals(3_000L, intent.getLongExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_READY_GRACE_MS", 0))
        assertTrue(intent.getBooleanExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_ENABLED", false))
        assertTrue(intent.getBooleanExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CACHE_WARMED", false))
        // The -1 default makes a missing warm-age extra fail the >= 0 check.
        assertTrue(intent.getLongExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_CLICK_PATH_WARM_AGE_MS", -1) >= 0)
        assertEquals(1, clicks)
        SdkTestHost.awaitEvent(EventCode.NATIVE_AD_NETWORK_AD_CLICKED)
        SdkTestHost.awaitRequest("the click ping") { it.path.endsWith("/click") }

        val screen = Robolectric.buildActivity(SponsoredAgentActivity::class.java, intent).setup().get()
        assertFalse(screen.isFinishing)
        assertEquals(R.style.Theme_MeltaVan_SponsoredAgent, screen.packageManager.getActivityInfo(screen.componentName, 0).theme)
        // Once the screen is up, the slot holds the negated token (7 would become -7), activeToken
        // is back to 0, no timeout task remains and sessionRef points at this screen.
        assertEquals(-token, TimingCounters.fullscreenSlot.get())
        assertEquals(0L, FullscreenPresenter.activeToken.get())
        assertNull(FullscreenPresenter.timeoutTaskRef.get())
        assertEquals(screen, FullscreenPresenter.sessionRef.get()?.get())
    }

    @Test
    fun launchIsRefusedWhileTheSlotIsTakenOrWithoutAnActivity() {
        val first = openScreen()
        // A second tap while the screen shows: refused, so no click is reported.
        button.performClick()
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals(1, clicks)
        assertTrue(logs.any { it.contains("another fullscreen is already presenting") })
        first.pause().stop().destroy()
        // Destroying the first screen gives the slot back: it reads 0 again.
        assertEquals(0L, TimingCounters.fullscreenSlot.get())

        val noop: (Any?) -> Unit = {}
        fun present(context: android.content.Context) = FullscreenPresenter.present(
            context, "https://agent.example/a", true, Surfaces.Surface(), {}, noop, noop,
        )
        // An application context is refused before the slot is claimed, so it stays 0.
        assertFalse(present(host.application))
        assertTrue(logs.any { it.contains("an Activity context is required") })
        assertEquals(0L, TimingCounters.fullscreenSlot.get())

        // The screen never starts: the watchdog frees the slot after 5 s, and the late screen then finishes at once.
        assertTrue(present(host))
        val token = TimingCounters.fullscreenSlot.get()
        // At 4_999 ms the launch still holds the slot; one more millisecond reaches the 5 s
        // watchdog, which zeroes both the slot and activeToken.
        idleFor(4_999)
        assertEquals(token, TimingCounters.fullscreenSlot.get())
        idleFor(1)
        assertEquals(0L, TimingCounters.fullscreenSlot.get())
        assertEquals(0L, FullscreenPresenter.activeToken.get())
        // The intent queued by the earlier present still builds a screen, but that screen finishes
        // at once and leaves the slot at 0.
        val late = Robolectric.buildActivity(SponsoredAgentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertTrue(late.isFinishing)
        assertEquals(0L, TimingCounters.fullscreenSlot.get())
    }

    @Test
    fun onlyHttpUrlsWithAHostAreLaunched() {
        val noop: (Any?) -> Unit = {}
        // Refused in turn: empty, blank, an ftp scheme, a javascript scheme, https with no host,
        // and an intent URL.
        for (url in listOf("", "  ", "ftp://agent.example/a", "javascript:alert(1)", "https://", "intent://a#Intent;end")) {
            assertFalse(url, FullscreenPresenter.present(host, url, true, Surfaces.Surface(), {}, noop, noop))
        }
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(logs.any { it.contains("expected a valid HTTP(S) URL") })
        assertEquals(0L, TimingCounters.fullscreenSlot.get())
        assertTrue(FullscreenPresenter.present(host, " HTTPS://Agent.example/a?b=1 ", true, Surfaces.Surface(), {}, noop, noop))
        assertEquals("HTTPS://Agent.example/a?b=1", shadowOf(host).nextStartedActivity.getStringExtra("io.meltavan.sdk.extra.SPONSORED_AGENT_URL"))
    }

    @Test
    fun screenLoadsThePageShowsCloseOnItsTimersOrAtOnceOnErrorAndBackCloses() {
        val controller = openScreen()
        val screen = controller.get()
        val view = webView(screen)
        val url = shadowOf(view).lastLoadedUrl
        assertTrue(url, url.startsWith(SdkTestHost.server.baseUrl() + "/agent/ad-"))
        with(view.settings) {
            assertTrue(javaScriptEnabled)
            assertFalse(allowFileAccess)
            assertFalse(allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // No WebView profile under Robolectric: the page runs with DOM storage off instead.
            assertFalse(domStorageEnabled)
        }
        assertEquals(View.GONE, closeButton(screen).visibility)
        // The page finished without ready: the close button shows after the 3 s grace, and the event is sent.
        shadowOf(view).webViewClient.onPageStarted(view, url, null)
        shadowOf(view).webViewClient.onPageFinished(view, url)
        idleFor(2_999)
        assertEquals(View.GONE, closeButton(screen).visibility)
        idleFor(1)
        assertEquals(View.VISIBLE, closeButton(screen).visibility)
        SdkTestHost.awaitEvent(EventCode.NATIVE_AD_EMERGENCY_CLOSE_SHOWN)
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
        // Destroying the screen sends the load timing. That timing has screen, load start, commit
        // and close times, but no ready time.
        controller.pause().stop().destroy()
        idleUntil("the load timing") { events(EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING).isNotEmpty() }
        with(timing("closed_before_ready")) {
            for (key in listOf("screen_ms", "load_start_ms", "page_commit_ms", "close_ms")) assertTrue(key, has(key))
            assertFalse(has("ready_ms"))
        }

        // A main-frame error shows the close button at once; the timing then says load_failed.
        val second = openScreen()
        val secondView = webView(second.get())
        // A minimal main-frame request for the loaded URL, so the HTTP 500 below counts as a
        // failure of the page itself.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(secondView).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(secondView).webViewClient.onReceivedHttpError(
            secondView, request, WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null),
        )
        assertEquals(View.VISIBLE, closeButton(second.get()).visibility)
        closeButton(second.get()).performClick()
        second.pause().stop().destroy()
        idleUntil("the second load timing") { events(EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING).size == 2 }
        timing("load_failed")
        // One emergency-close event per screen: the timer's on the first screen, the error's on
        // the second.
        assertEquals(2, events(EventCode.NATIVE_AD_EMERGENCY_CLOSE_SHOWN).size)
    }

    @Test
    fun pageMessagesDriveTheScreenAndTheSdkAnswersReady() {
        // Rotated before ready: the recreated screen still reports the session's close and timing.
        val controller = openScreen().recreate()
        val screen = controller.get()
        val view = webView(screen)
        val origin = SdkTestHost.server.baseUrl()
        idleFor(5_000)
        assertEquals(View.VISIBLE, closeButton(screen).visibility)
        SdkTestHost.awaitEvent(EventCode.NATIVE_AD_EMERGENCY_CLOSE_SHOWN)

        // Not the main frame, or not a valid ready: dropped.
        screen.receiveMessage(page("ready", ""","protocolVersion":1,"uiVersion":"1""""), origin, false)
        screen.receiveMessage(page("ready", ""","protocolVersion":0,"uiVersion":"1""""), origin, true)
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        // ready locks the origin, hides the timer's close button and gets the SDK's init.
        screen.receiveMessage(page("ready", ""","protocolVersion":1,"uiVersion":"1""""), origin, true)
        assertEquals(View.GONE, closeButton(screen).visibility)
        val init = shadowOf(view).lastEvaluatedJavascript
        // The init payload sits JSON-escaped inside the evaluated script, hence the backslash
        // before each quote.
        assertTrue(init, init.contains("window.velocitySponsoredAgent") && init.contains("\\\"type\\\":\\\"init\\\"") &&
            init.contains("\\\"protocolVersion\\\":1") && init.contains("\\\"supports\\\":[\\\"open-url\\\",\\\"close\\\",\\\"appearance\\\"]"))
        idleUntil("the ready timing") { events(EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING).isNotEmpty() }
        // The screen is still open, so the ready timing has no close_ms.
        assertFalse(timing("ready").has("close_ms"))

        // A javascript: URL and an unknown "reply" type start nothing.
        screen.receiveMessage(page("open-url", ""","url":"javascript:alert(1)""""), origin, true)
        screen.receiveMessage(page("reply"), origin, true)
        assertNull(shadowOf(screen).nextStartedActivity)
        screen.receiveMessage(page("open-url", ""","url":"https://offer.example/x""""), origin, true)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://offer.example/x", opened.dataString)
        // The offer opens as a Custom Tab: the view intent carries the customtabs session extra.
        assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"))

        screen.receiveMessage(page("appearance",
            ""","colorScheme":"dark","statusBar":{"style":"dark","color":"#FFFFFF"},"navigationBar":{"style":"light","color":"#102030"}"""),
            origin, true)
        // As checked here, statusBar style "dark" turns light status-bar appearance on and
        // navigationBar style "light" turns light navigation-bar appearance off. The root's
        // background takes the navigation bar colour #102030, fully opaque as 0xFF102030.
        val bars = WindowInsetsControllerCompat(screen.window, screen.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)
        assertEquals(0xFF102030.toInt(), (root(screen).background as ColorDrawable).color)

        // ready locked the origin, so a close from another origin is ignored and only the page's
        // own origin closes.
        screen.receiveMessage(page("close"), "https://other.example", true)
        assertFalse(screen.isFinishing)
        screen.receiveMessage(page("close"), origin, true)
        assertTrue(screen.isFinishing)
    }

    /**
     * Records how many times the page's callback ran and the last value, so a test can check the
     * page is answered once and with what.
     */
    private class Chosen : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    /** The page's file input: opens the chooser and returns what the page will receive, and the chooser's intent. */
    private fun fileInput(screen: SponsoredAgentActivity): Pair<Chosen, Intent> {
        val chosen = Chosen()
        val view = webView(screen)
        // true means the screen takes the file request; the chooser starts asynchronously.
        assertTrue(shadowOf(view).webChromeClient!!.onShowFileChooser(view, chosen, SdkTestHost.imageChooserParams))
        var started: Intent? = null
        // Robolectric's queue of activities started for a result holds the other started activities too.
        idleUntil("the chooser") {
            // Pulls queue entries until one is a chooser. It breaks out when the queue is empty,
            // so idleUntil tries again on its next pass.
            while (started == null) started = (shadowOf(screen).nextStartedActivityForResult ?: break).intent
                .takeIf { it.action == Intent.ACTION_CHOOSER }
            started != null
        }
        return chosen to started!!
    }

    @Test
    fun fileInputGetsAPickedOrCapturedPhotoAndACancelledCaptureIsDeleted() {
        val controller = openScreen()
        val screen = controller.get()
        val uploads = File(screen.cacheDir, "velocity_ads_agent_uploads")

        // No camera: the gallery alone; the picked photo is copied into the uploads and reaches the page.
        val (picked, gallery) = fileInput(screen)
        val inner = gallery.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, inner.action)
        assertEquals("image/*", inner.type)
        assertNull(gallery.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val photo = Uri.parse("content://gallery.example/photo/1")
        // Makes the content URI readable, with "jpeg bytes" as its content.
        shadowOf(screen.contentResolver).registerInputStream(photo, "jpeg bytes".byteInputStream())
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        idleUntil("the picked photo") { picked.calls == 1 }
        val copy = File(picked.value!!.single().path!!)
        // The copy lies one folder below uploads: its parent's parent is the uploads folder.
        assertEquals(uploads, copy.parentFile!!.parentFile)
        assertEquals("jpeg bytes", copy.readText())

        // With a camera app: the chooser offers it, writing to a capture file shared through MeltaVanFileProvider.
        shadowOf(screen.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val camera = ComponentName("camera.example", "camera.example.Capture")
        shadowOf(screen.packageManager).addActivityIfNotPresent(camera)
        shadowOf(screen.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        // Takes the chooser's single initial intent, checks that it is an image capture whose
        // output URI uses the package's file-provider authority, and maps its last segment to a
        // file under velocity_ads_agent_captures that must already exist.
        fun capture(chooser: Intent): File {
            val captureIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captureIntent.action)
            val output = captureIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("${screen.packageName}.meltavan.fileprovider", output.authority)
            return File(File(screen.cacheDir, "velocity_ads_agent_captures"), output.lastPathSegment!!).also { assertTrue(it.exists()) }
        }
        val (taken, cameraChooser) = fileInput(screen)
        val shot = capture(cameraChooser)
        shot.writeText("camera bytes")
        // The camera returns no data, only RESULT_OK; the page still receives the capture file's
        // path.
        shadowOf(screen).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        idleUntil("the captured photo") { taken.calls == 1 }
        assertEquals(shot.path, taken.value!!.single().path)

        // Cancelled: the page gets null and the empty capture file goes.
        val (cancelled, cancelChooser) = fileInput(screen)
        val unused = capture(cancelChooser)
        shadowOf(screen).receiveResult(cancelChooser, Activity.RESULT_CANCELED, null)
        idleUntil("the cancel") { cancelled.calls == 1 }
        assertNull(cancelled.value)
        assertFalse(unused.exists())

        // A request left open when the page asks again: answered with null, its capture file deleted.
        val (abandoned, abandonedChooser) = fileInput(screen)
        val left = capture(abandonedChooser)
        // A second request while the first is open answers the first with null and deletes its
        // capture file, the deletion finishing later.
        fileInput(screen)
        assertEquals(1, abandoned.calls)
        assertNull(abandoned.value)
        idleUntil("the abandoned capture's deletion") { !left.exists() }
    }

    @Test
    fun closeDeletesTheSessionFilesAndInitRunsTheWeeklySweep() {
        val controller = openScreen()
        val screen = controller.get()
        val upload = File(screen.cacheDir, "velocity_ads_agent_uploads/u1/photo.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val capture = File(screen.cacheDir, "velocity_ads_agent_captures/photo_1.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        // Only the session's folders (u1 and the captures) are removed on close; the fullscreen-1
        // folder under uploads survives.
        val fullscreenAds = File(screen.cacheDir, "velocity_ads_agent_uploads/fullscreen-1/f.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        controller.pause().stop().destroy()
        idleUntil("the session files' deletion") { !upload.exists() && !capture.exists() }
        assertTrue(fullscreenAds.exists())

        // Init recorded the sweep's baseline; 7 days later the next init sweeps (under Robolectric the WebView
        // has no profile to clear, so the sweep can't start and stays due), but never while a fullscreen shows.
        val prefs = PreferenceStore.preferences!!
        val baseline = prefs.getLong("sponsored_agent_cache_swept_at_ms", -1)
        // Init stored the sweep's baseline time, so the value is positive rather than the -1
        // default.
        assertTrue(baseline > 0)
        // Backdates the last sweep by days × 86_400_000 ms (8 days = 691_200_000 ms). It then
        // re-initialises the SDK with the slot set to presenting, and idles 10 ms so init's logs
        // can be read.
        fun initAfter(days: Long, presenting: Long = 0) {
            prefs.edit().putLong("sponsored_agent_cache_swept_at_ms", System.currentTimeMillis() - days * 86_400_000).commit()
            SdkTestHost.resetSdk()
            TimingCounters.fullscreenSlot.set(presenting)
            logs.clear()
            SdkTestHost.initSdk()
            idleFor(10)
        }
        // Seeds a warmed page; it is still there after the sweep fails to start.
        PageWarmer.warmedPages.add("https://agent.example/a")
        // Six days is under the seven-day period, so nothing about a sweep is logged.
        initAfter(6)
        assertFalse(logs.any { it.contains("sweep") })
        // Due after eight days, but a nonzero slot defers the sweep.
        initAfter(8, presenting = 5)
        assertTrue(logs.any { it.contains("sweep due but a fullscreen is presenting") })
        initAfter(8)
        assertTrue(logs.any { it.contains("sweep due but could not start") })
        assertTrue(PageWarmer.warmedPages.isNotEmpty())
        // Frees the slot so the value 5 set above does not stay behind.
        TimingCounters.fullscreenSlot.set(0)
    }
}
