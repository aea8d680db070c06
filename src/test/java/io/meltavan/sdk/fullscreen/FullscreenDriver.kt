package io.meltavan.sdk.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.listeners.VelocityInterstitialAdListener
import io.meltavan.sdk.listeners.VelocityRewardedAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityFullscreenAd
import io.meltavan.stub.AdServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.ActiveAdCounter
import unnamed.PendingAdHolder

/**
 * Plays the app and the player page around one fullscreen ad: records the listener's callbacks, shows the ad
 * from an app activity, brings up the FullscreenAdActivity it starts, and sends the bridge messages
 * velocity_player.html would send (Robolectric runs no JavaScript). For the fullscreen tests and the start.
 */
internal class FullscreenDriver {

    /** The stand-in server the SDK is pointed at; the test's when unset. */
    var server: AdServer? = null

    private val stand: AdServer get() = server ?: SdkTestHost.server

    /** Each callback the listener received, in order: `onAdLoaded`, `onAdFailedToLoad(2011)`, ... */
    val calls = CopyOnWriteArrayList<String>()

    val listener = Recorder()

    inner class Recorder : VelocityInterstitialAdListener, VelocityRewardedAdListener {
        override fun onAdLoaded(ad: VelocityFullscreenAd) = record("onAdLoaded")
        override fun onAdFailedToLoad(ad: VelocityFullscreenAd, error: MeltaVanError) = record("onAdFailedToLoad", error)
        override fun onAdFailedToShow(ad: VelocityFullscreenAd, error: MeltaVanError) = record("onAdFailedToShow", error)
        override fun onAdShown(ad: VelocityFullscreenAd) = record("onAdShown")
        override fun onAdImpression(ad: VelocityFullscreenAd) = record("onAdImpression")
        override fun onAdClicked(ad: VelocityFullscreenAd) = record("onAdClicked")
        override fun onAdDismissed(ad: VelocityFullscreenAd) = record("onAdDismissed")
        override fun onUserRewarded(ad: VelocityFullscreenAd) = record("onUserRewarded")
    }

    private fun record(name: String, error: MeltaVanError? = null) {
        calls += if (error == null) name else "$name(${error.code}: ${error.message})"
    }

    /** The app's activity the ad is shown from. */
    val app: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** The ad screen's controller, once [show] brought it up. */
    var screen: ActivityController<FullscreenAdActivity>? = null
        private set

    val activity: FullscreenAdActivity get() = screen!!.get()
    val presenter: BaseFullscreenAd get() = activity.presenter as BaseFullscreenAd
    val player: AdPlayerWebView get() = presenter.adView

    private var seq = 0

    /** Waits (idling the main looper) until a callback starting with [name] arrived. */
    fun await(name: String) = try {
        SdkTestHost.idleUntil(name, WAIT_MS) { calls.any { it.startsWith(name) } }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; the callbacks: $calls")
    }

    /** Waits until the server received the tracker pings ending in [names] (`impression`, `click`, ...). */
    fun awaitPings(vararg names: String) = SdkTestHost.idleUntil("pings ${names.toList()}", WAIT_MS) {
        pings().containsAll(names.toList())
    }

    /** The names of the tracker pings the server received (`impression`, `click`, ...), in order. */
    fun pings(): List<String> = stand.pings().map { it.substringAfterLast('/') }

    /**
     * Calls [show] with the app activity; when it started the ad screen, brings that up (created, started,
     * resumed) and lets its player page start, as the WebView would. Returns the intent, or null.
     */
    fun show(show: (Activity) -> Unit): Intent? {
        show(app)
        SdkTestHost.idleUntil("the show") { true }
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull() ?: return null
        screen = Robolectric.buildActivity(FullscreenAdActivity::class.java, intent).setup()
        pageStarted()
        return intent
    }

    /** The WebView's page start of the player page (the real WebView calls this while loading). */
    fun pageStarted() {
        if (activity.presenter == null) return
        shadowOf(player).webViewClient.onPageStarted(player, player.baseUrl, null)
    }

    /** One page → SDK bridge message, as the page posts it. */
    fun send(name: String, payload: String = "{}") {
        player.receiveMessage("""{"v":1,"id":"${++seq}","type":"event","name":"$name","payload":$payload}""")
        SdkTestHost.idleUntil(name) { true }
    }

    /** The page's handshake. */
    fun ready() = send("ready", """{"protocolVersion":1,"capabilities":["fullscreen","video","mraid"],"handshakeMs":12}""")

    /** The page painted the creative while visible. */
    fun shown() = send("shown", """{"omid":"none","render":{"v":1,"verdict":"painted","elapsedMs":40,"blankTimeoutMs":3000},"sessionId":"p1"}""")

    /** The name of the last SDK → page message (the WebView keeps the last script it evaluated). */
    fun lastCommand(): String {
        val script = shadowOf(player).lastEvaluatedJavascript
        val quoted = script.substringAfter("receive(").substringBeforeLast(")")
        return JSONObject(JSONTokener(quoted).nextValue() as String).getString("name")
    }

    /** What the page was sent at init (the presenter's init message). */
    fun initMessage(): JSONObject =
        JSONObject(presenter.buildInitParams(player.bootFormatHint!!, "light", 0, 0, 0, 0, null))

    /** The creative block of the init message (`html`, `image` or `video`). */
    fun creative(): JSONObject {
        val creative = initMessage().getJSONObject("creative")
        return creative.getJSONObject(creative.getString("type"))
    }

    /** A finished touch on the player. */
    fun tap() {
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(now, now, action, 10f, 10f, 0)
            player.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** The page's click-through to [url] (default: the creative's click destination). */
    fun clickThrough(url: String = creative().getJSONObject("clickDestination").getString("url"), source: String = "tap", slot: String = "creative") =
        send("clickThrough", """{"destination":{"kind":"web","url":"$url"},"source":"$source","slot":"$slot","tapConsumed":false}""")

    /** The page's `window.open`; whether the SDK gave it a window. */
    fun openPopup(): Boolean = shadowOf(player).webChromeClient.onCreateWindow(
        player, false, false, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = player.WebViewTransport() },
    )

    /** The next intent the ad screen started (a click's destination), or null. */
    fun opened(): Intent? = shadowOf(activity).nextStartedActivity

    /** The page's close (its close control), then the screen goes away as Android takes it down. */
    fun close() {
        send("close")
        finish()
    }

    /** Takes a finishing screen down (pause, stop, destroy). */
    fun finish() {
        val controller = screen ?: return
        if (activity.isFinishing) controller.pause().stop().destroy()
        SdkTestHost.idleUntil("the dismissal") { true }
    }

    companion object {
        /** Waits for work on the SDK's IO threads (the stand-in server's answers) end after this. */
        const val WAIT_MS = 20_000L

        /** The fullscreen state that outlives a test: the show slot, the launch record, the creative count. */
        fun reset() {
            PendingAdHolder.pendingRef.set(null)
            PendingAdHolder.pending = null
            FullscreenAdPresenter.pendingLaunch.set(null)
            ActiveAdCounter.counter.set(0)
        }
    }
}
