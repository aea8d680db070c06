/*
 * Drives one interstitial through the Robolectric activity lifecycle with FullscreenDriver, which
 * records listener callbacks and sends the bridge messages the player page would send. The tests
 * cover the ad screen under rotation, Back, the delayed emergency close, a file chooser upload and
 * a lost renderer. setUp starts the SDK host and clears the driver's fullscreen state, which
 * outlives a test, and tearDown stops the host. onScreen loads, shows and handshakes an ad. Each
 * test then sends shown, closes or loses the renderer, and compares the exact callback list and
 * the reported events.
 */
package io.meltavan.sdk.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.widget.TextView
import io.meltavan.sdk.R
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.stub.AdServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode
import unnamed.TimingCounters

/** The ad screen: rotation, Back, the emergency close, file upload and a lost renderer. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdActivityTest {
    private lateinit var server: AdServer
    /**
     * JUnit builds a new instance for each test, so this driver's calls list starts empty every
     * time.
     */
    private val d = FullscreenDriver()

    @Before fun setUp() {
        server = SdkTestHost.start()
        // Clears the show slot, the launch record and the creative count left by an earlier test
        // before this one loads.
        FullscreenDriver.reset()
    }

    @After fun tearDown() = SdkTestHost.stop()

    /** An interstitial of [unit], loaded and on screen with its page handshaken. */
    private fun onScreen(unit: String, driver: FullscreenDriver = d) {
        val ad = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder(unit).build())
        ad.load(driver.listener)
        // Show only after onAdLoaded has arrived; the driver parameter lets a test run a second ad
        // with its own callback list.
        driver.await("onAdLoaded")
        // show starts the ad screen from the app activity and fires the page start; ready then
        // sends the handshake, and shown is left to each test.
        driver.show { ad.show(it) }
        driver.ready()
    }

    /**
     * A renderer loss that reports a crash; this flag appears as crash=true in the 2007 failure
     * message checked below.
     */
    private val gone = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    /**
     * Calls the player's WebViewClient directly, as the WebView would when its renderer process
     * dies.
     */
    private fun loseRenderer(driver: FullscreenDriver = d) =
        shadowOf(driver.player).webViewClient.onRenderProcessGone(driver.player, gone)

    @Test fun stateSurvivesRotation() {
        onScreen("unit-html")
        d.shown()
        val player = d.player
        // A configuration change without recreation keeps the same player and makes the SDK send
        // the page a safeArea command.
        d.screen!!.configurationChange(Configuration(d.activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertSame(player, d.player)
        assertEquals("safeArea", d.lastCommand())
        // Recreated: a new player, and nothing reported twice.
        d.screen!!.recreate()
        assertNotSame(player, d.player)
        // The recreated screen's new player must go through page start and handshake again before
        // shown.
        d.pageStarted()
        d.ready()
        d.shown()
        d.close()
        // onAdShown and onAdImpression each appear once, although shown was sent both before and
        // after the recreation.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdDismissed"), d.calls)
        // The counter read from TimingCounters.fullscreenSlot is 0 once the ad is dismissed.
        assertEquals(0L, TimingCounters.fullscreenSlot.get())
    }

    @Test fun backGoesToThePlayerAndTheEmergencyCloseCloses() {
        onScreen("unit-html")
        d.shown()
        // Back is forwarded to the page as a back command and leaves the activity running.
        d.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("back", d.lastCommand())
        assertFalse(d.activity.isFinishing)
        // The emergency close is the only TextView among the children of the content root's first
        // child, and it starts hidden.
        val root = d.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val close = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertEquals(View.GONE, close.visibility)
        // Duration and grace are in seconds, hence the factor of 1000; a duration of 15 with a
        // grace of 5 gives 20000 ms.
        val closeDelayMs = (d.presenter.getDuration() + BaseFullscreenAd.EMERGENCY_CLOSE_GRACE_S) * 1_000
        // Paused, resumed and paused again: the close timer stands still while the screen is paused.
        d.screen!!.pause().resume().pause()
        // The full delay passes while the screen is paused, and the close stays hidden.
        SdkTestHost.idleFor(closeDelayMs)
        assertEquals(View.GONE, close.visibility)
        d.screen!!.resume()
        // After the resume the same full delay is needed, so time spent paused did not count
        // toward it.
        SdkTestHost.idleFor(closeDelayMs)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(d.activity.getString(R.string.velocity_ads_emergency_close), close.text)
        assertEquals(d.activity.getString(R.string.velocity_ads_emergency_close_a11y), close.contentDescription)
        // The click finishes the activity, and finish then runs pause, stop and destroy, which
        // delivers onAdDismissed.
        close.performClick()
        d.finish()
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdDismissed"), d.calls)
        SdkTestHost.awaitEvent(EventCode.INTERSTITIAL_EMERGENCY_CLOSE_SHOWN)
    }

    @Test fun htmlUploadsAFileThroughTheChooser() {
        onScreen("unit-upload")
        d.shown()
        var delivered: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { delivered = it }
        // Returning true means the SDK takes the chooser request and will answer through the
        // callback.
        assertTrue(shadowOf(d.player).webChromeClient.onShowFileChooser(d.player, callback, SdkTestHost.imageChooserParams))
        // The SDK launches the chooser for a result from the ad activity.
        val chooser = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://com.example.photos/42")
        // Registers content for the picked URI so that the SDK can read it.
        shadowOf(d.activity.contentResolver).registerInputStream(picked, "picked photo".byteInputStream())
        shadowOf(d.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        SdkTestHost.idleUntil("the upload", FullscreenDriver.WAIT_MS) { delivered != null }
        // The delivered URI is a local file path holding the picked content, so the SDK copied it
        // into a file.
        val file = File(delivered!!.single().path!!)
        assertEquals("picked photo", file.readText())
        d.close()
        // Closing the ad deletes the copied file.
        SdkTestHost.idleUntil("the uploads cleared", FullscreenDriver.WAIT_MS) { !file.exists() }
    }

    @Test fun aLostRendererIsRebuiltOnceThenEndsTheAd() {
        onScreen("unit-image")
        val first = d.player
        loseRenderer()
        // The first loss builds a new player, which must start its page and handshake again.
        assertNotSame(first, d.player)
        d.pageStarted()
        d.ready()
        d.shown()
        // A second loss after the impression closes the ad.
        loseRenderer()
        d.finish()
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdDismissed"), d.calls)
        // Lost twice before it was shown: the show fails.
        val failing = FullscreenDriver()
        // Here the first loss is rebuilt and the second, before any shown, fails the show with
        // 2007 before the dismissal.
        onScreen("unit-image", failing)
        loseRenderer(failing)
        failing.pageStarted()
        failing.ready()
        loseRenderer(failing)
        failing.finish()
        assertEquals(
            listOf("onAdLoaded", "onAdFailedToShow(2007: Playback failed: Ad player renderer process gone (crash=true))", "onAdDismissed"),
            failing.calls,
        )
        // Four loss reports in all across both ads.
        SdkTestHost.idleUntil("the loss reports", FullscreenDriver.WAIT_MS) {
            SdkTestHost.events(EventCode.INTERSTITIAL_PLAYER_RENDERER_LOST).size == 4
        }
        val outcomes = SdkTestHost.events(EventCode.INTERSTITIAL_PLAYER_RENDERER_LOST).map {
            JSONObject(it.get("extra_data").asString).getJSONObject("renderer_loss").getString("outcome")
        }
        // Reported as they happened: two rebuilds, then the close of one ad and the failure of the other.
        assertEquals(listOf("closed", "failed", "recovered", "recovered"), outcomes.sorted())
    }
}
