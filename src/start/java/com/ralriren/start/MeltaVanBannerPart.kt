/*
 * Builds a scrolling Robolectric screen with three banner views, loads a banner, an MREC and a
 * no-fill unit into them, and drives each player by posting its page messages by hand. run()
 * follows a fixed order: load, page handshake, scroll, taps, app hidden and shown, updateView,
 * destroy, then printing the requests received since it began. All helpers share the lateinit
 * controller that run() sets. page, tap and lastCommand need a loaded ad with surface content;
 * otherwise the !! in player throws.
 */
package com.ralriren.start

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewRootImpl
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.gson.JsonParser
import io.meltavan.sdk.ads.banner.VelocityBannerAdView
import io.meltavan.sdk.fullscreen.AdPlayerWebView
import io.meltavan.sdk.listeners.VelocityBannerAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityBannerAd
import io.meltavan.sdk.models.VelocityBannerAdRequest
import io.meltavan.sdk.models.VelocityBannerAdSize
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.EventCode

/**
 * MeltaVan's banner part of the start: the game puts a banner at the top of a scrolling screen and an MREC (a video)
 * further down, loads both from the stand-in server, and the user scrolls, taps, leaves the app and comes back; then
 * the game moves the banner to another view and destroys both. Robolectric runs no JavaScript, so the player page's
 * messages are sent as the page would send them. Prints each callback, what the SDK told each player last, where the
 * taps opened, and the trackers and events the server received.
 */
internal object MeltaVanBannerPart {

    private fun say(line: String) = println("[banner] $line")

    /**
     * Assigned first thing in run(), so appVisible and opened fail if called before it.
     */
    private lateinit var controller: ActivityController<Activity>

    @JvmStatic
    fun run() {
        val server = MeltaVanInitPart.server
        // Requests before this index came from earlier parts, and the final listing drops them.
        val mark = server.received.size
        controller = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        val activity = controller.get()
        appVisible(true)
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val screen = activity.resources.displayMetrics.heightPixels
        val top = VelocityBannerAdView(activity)
        val lower = VelocityBannerAdView(activity)
        val bottom = VelocityBannerAdView(activity)
        column.addView(top)
        // A spacer two screens tall pushes the MREC below the visible area, so it stays off screen
        // until the scroll further down.
        column.addView(View(activity), LinearLayout.LayoutParams(1, screen * 2))
        column.addView(lower)
        // A one-screen spacer keeps the bottom view, the later target of updateView, off screen as
        // well.
        column.addView(View(activity), LinearLayout.LayoutParams(1, screen))
        column.addView(bottom)
        scroll.addView(column)
        activity.setContentView(scroll)

        val banner = load("msm3_banner", VelocityBannerAdSize.BANNER, top)
        val mrec = load("msm3_mrec_video", VelocityBannerAdSize.MREC, lower)
        // The no-fill unit goes into a view that is never attached, and its result is discarded;
        // only its load callback is printed.
        load("msm3_banner_nofill", VelocityBannerAdSize.BANNER, VelocityBannerAdView(activity))

        say("the banner's player page starts and says ready, then shown")
        page(banner, "ready")
        say("  SDK -> player (last): ${lastCommand(banner)}")
        page(banner, "shown", """{"omid":"none"}""")
        frames(1000)
        say("the MREC's player page starts, says ready, shown and videoStart; the MREC is below the screen")
        page(mrec, "ready")
        page(mrec, "shown", """{"omid":"none"}""")
        page(mrec, "videoStart")
        frames(3000)
        say("  (3 s later: no impression while it is off screen)")
        say("(the user scrolls the MREC into view)")
        // Puts the MREC's top 20 px below the viewport's top edge; with lower.top at 1650, scrollY
        // becomes 1630.
        scroll.scrollTo(0, lower.top - 20)
        frames(1000)
        say("the MREC's player reports firstQuartile, midpoint, muted, unmuted")
        for (name in listOf("firstQuartile", "midpoint", "muted", "unmuted")) page(mrec, name)

        say("(the user taps the MREC; its page sends clickThrough to its landing page)")
        val landing = "${server.baseUrl()}/landing/msm3"
        tap(mrec)
        // The touch is dispatched before the page's clickThrough, the order a real tap and its
        // page message would come in.
        page(mrec, "clickThrough", """{"destination":{"kind":"web","url":"$landing"},"source":"tap","slot":"video","tapConsumed":false}""")
        opened()
        say("(the user taps the MREC's privacy button)")
        // The privacy clickThrough is sent without a touch before it.
        page(mrec, "clickThrough", """{"destination":{"kind":"web","url":"${server.baseUrl()}/privacy"},"source":"privacy","slot":"privacy","tapConsumed":false}""")
        opened()

        say("(the user leaves the app)")
        // The lifecycle is paused and stopped first, then the window is told it is hidden, and the
        // player's last command is read afterwards.
        controller.pause().stop()
        appVisible(false)
        say("  SDK -> MREC player (last): ${lastCommand(mrec)}")
        say("(the user comes back)")
        controller.restart().start().resume()
        appVisible(true)
        say("  SDK -> MREC player (last): ${lastCommand(mrec)}")
        page(mrec, "thirdQuartile")
        page(mrec, "videoComplete")

        // The player is kept before updateView so its identity and parent can be checked after the
        // move.
        val player = banner.controller.surfaceContent?.player
        say("updateView(bottom view): the banner moves")
        banner.updateView(bottom)
        frames(100)
        say("  its player is the same: ${banner.controller.surfaceContent?.player === player}, now in the bottom view: " +
            "${player?.parent === bottom}, top view children: ${top.childCount}")
        say("destroy() both")
        banner.destroy()
        mrec.destroy()
        // Waits for two BANNER_DESTROY_API events, one per destroyed ad, or gives up after
        // idleUntil's 10 s.
        MeltaVanInitPart.idleUntil { server.events().count { it.get("event_code").asInt == EventCode.BANNER_DESTROY_API.code } >= 2 }
        say("  banner player destroyed: ${player?.destroyed}, bottom view children: ${bottom.childCount}")
        // The sleep and extra frames give late requests time to reach the server before the
        // listing.
        Thread.sleep(300)
        frames(100)

        say("the server received:")
        for (r in server.received.drop(mark)) {
            when {
                r.path.startsWith("/t/") -> say("  tracker ${r.method} ${r.path}")
                r.path == "/events" -> {
                    val data = JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("data")
                    val code = data.get("event_code").asInt
                    // SDK log warnings and errors are left out of the listing.
                    if (code !in listOf(EventCode.SDK_LOG_WARNING.code, EventCode.SDK_LOG_ERROR.code)) {
                        val name = EventCode.values().firstOrNull { it.code == code }?.name ?: "$code"
                        // A missing or JSON-null error_code adds nothing to the line.
                        val error = data.get("error_code")?.takeIf { !it.isJsonNull }?.let { " error_code=$it" } ?: ""
                        say("  event $name unit=${data.get("ad_unit_id")}$error")
                    }
                }
                r.path == "/v3/mobile/load" -> say("  ${r.method} ${r.path} ${JsonParser.parseString(r.body).asJsonObject.let { "adUnitId=${it["adUnitId"]} adType=${it["adType"]} ${it["adWidth"]}x${it["adHeight"]}" }}")
                else -> say("  ${r.method} ${r.path}")
            }
        }
    }

    private fun load(unit: String, size: VelocityBannerAdSize, view: VelocityBannerAdView): VelocityBannerAd {
        say("load($unit, $size)")
        val ad = VelocityBannerAd(VelocityBannerAdRequest.Builder(unit, size).build())
        // A one-element array serves as a mutable flag shared by the listener and the wait below.
        val done = booleanArrayOf(false)
        ad.load(view, object : VelocityBannerAdListener {
            override fun onAdLoaded(ad: VelocityBannerAd) { done[0] = true; say("  $unit: onAdLoaded") }
            override fun onAdFailedToLoad(ad: VelocityBannerAd, error: MeltaVanError) { done[0] = true; say("  $unit: onAdFailedToLoad($error)") }
            override fun onAdImpression(ad: VelocityBannerAd) { say("  $unit: onAdImpression") }
            override fun onAdClicked(ad: VelocityBannerAd) { say("  $unit: onAdClicked") }
        })
        // Only a load success or a failure ends the wait; impression and click callbacks do not.
        MeltaVanInitPart.idleUntil { done[0] }
        // For a no-fill load surfaceContent is null, so nothing is printed.
        ad.controller.surfaceContent?.let { say("  in the view: a player loading ${shadowOf(it.player).lastLoadedUrl}") }
        return ad
    }

    private fun player(ad: VelocityBannerAd): AdPlayerWebView = ad.controller.surfaceContent!!.player

    /** A message of the player page; `ready` comes after the page started loading. */
    private fun page(ad: VelocityBannerAd, name: String, payload: String = "{}") {
        val p = player(ad)
        // onPageStarted is called before the ready message, so the SDK sees the page start loading
        // first.
        if (name == "ready") p.webViewClient.onPageStarted(p, p.baseUrl, null)
        p.receiveMessage("""{"v":1,"type":"event","name":"$name","payload":$payload}""")
        frames(20)
    }

    /**
     * Finds the first escaped \"name\":\"word pair in the last script evaluated on the player and
     * returns the word, or "-" when there is no script or no match; a script containing
     * \"name\":\"init\" yields init.
     */
    private fun lastCommand(ad: VelocityBannerAd): String =
        Regex("""\\"name\\":\\"(\w+)""").find(shadowOf(player(ad)).lastEvaluatedJavascript ?: "")?.groupValues?.get(1) ?: "-"

    /** A finished touch on the player (Robolectric's WebView has no size, so it goes to the player itself). */
    private fun tap(ad: VelocityBannerAd) {
        // Down and up share one timestamp, which makes a zero-length tap at (10, 10).
        val t = SystemClock.uptimeMillis()
        player(ad).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        player(ad).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    private fun opened() {
        frames(20)
        // nextStartedActivity takes the next intent from the queue, so each started intent is
        // printed once; null prints "nothing".
        val intent = shadowOf(controller.get()).nextStartedActivity
        say("  opened: ${intent?.dataString ?: "nothing"}")
    }

    /** What the window manager tells the app's window when the app is shown or hidden. */
    private fun appVisible(visible: Boolean) {
        (controller.get().window.decorView.parent as ViewRootImpl).dispatchAppVisibility(visible)
        // Gives the looper time to run the work that the visibility change posted.
        frames(20)
    }

    /** Lets [ms] of main-looper time pass (frames, impression polls), with the IO threads' work in between. */
    private fun frames(ms: Long) {
        // Advances the main looper's clock by ms, running every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Real time for background threads to finish their work and post results back.
        Thread.sleep(50)
        // Runs whatever those threads posted, without advancing the clock further.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
