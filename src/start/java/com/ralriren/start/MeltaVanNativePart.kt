/*
 * Drives the native-ad SDK as a game would, inside a Robolectric activity, and prints every step
 * so the output reads as a script. Each of the three loads goes through one helper that idles the
 * main looper until a load callback fires. The chat ad is then registered on views the game builds
 * itself. The card ad is bound to the SDK's own view, whose player page is fed scripted messages,
 * and then both ads move into a Compose host that reuses the same player WebView. The ads must be
 * loaded before any register or bind call, and are destroyed only at the end. The server's
 * requests, sliced from a mark taken at the start, are then printed by path.
 */
package com.ralriren.start

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.google.gson.JsonParser
import io.meltavan.sdk.MeltaVanPluginBridge
import io.meltavan.sdk.RegisterViewForInteraction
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
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode

/**
 * MeltaVan's native part of the start: the game loads two native ads from the stand-in server (and one from a unit
 * it doesn't fill), shows the first in its own view and the second in the SDK-rendered view, then both in a Compose
 * host, in a started activity. Robolectric runs no JavaScript, so the player page's messages are sent as the page
 * would send them. Prints each callback, each plugin-bridge listener call and what the server received meanwhile.
 */
internal object MeltaVanNativePart {

    /**
     * Every line carries the "[native]" prefix, which keeps this part's output apart from the
     * "[app]", "[unity]" and "[max]" lines printed to the same stream.
     */
    private fun say(line: String) = println("[native] $line")

    @JvmStatic
    fun run() {
        // Reuses the server the init part holds, so MeltaVanInitPart.run must already have run,
        // which Start ensures by calling it first.
        val server = MeltaVanInitPart.server
        // Counts the requests received before this part, so the final dump shows only the requests
        // made here. For example, with 12 requests already received, drop(12) skips exactly those.
        val mark = server.received.size

        say("load(msm3_native_chat) with a prompt, the AI's response, a 2-message history, context and preliminary text")
        // The conversation fields set here reappear as prompt, aiResponse, messages,
        // additionalContext and includePreliminaryText in the /v3/mobile/load body printed at the
        // end.
        val chat = load(
            VelocityNativeAdRequest.Builder("msm3_native_chat")
                .withPrompt("Which bike for muddy tracks?")
                .withAIResponse("A light enduro bike with knobby tyres.")
                .withConversationHistory(listOf(mapOf("role" to "user", "content" to "hi"), mapOf("role" to "assistant", "content" to "Hello!")))
                .withAdditionalContext("motocross game, level 3")
                .includePreliminaryText(true)
                .build(),
            "chat",
        )
        say("load(msm3_native_card), a view request: heights 120 and 250, colours, typography, light theme, corners 12dp")
        // Both requested heights are echoed back in the player's init command as requestedHeights,
        // printed further down.
        val card = load(
            VelocityNativeAdViewRequest.Builder("msm3_native_card", listOf(VelocityNativeAdViewHeight.HEIGHT_120, VelocityNativeAdViewHeight.HEIGHT_250))
                .withAdViewConfiguration(
                    AdViewConfiguration(
                        colorScheme = AdColorScheme(light = AdColors(cardBackground = Color(0xFFFFF3E0), ctaBackground = Color(0xFFFF6600))),
                        adTypography = AdTypography(title = AdTextStyle(textSizeSp = 16f)),
                        darkTheme = false,
                        cornerRadiusDp = 12,
                    ),
                )
                .build(),
            "card",
        )
        say("load(msm3_native_nofill)")
        // The returned ad is not kept because nothing is bound to it, so its callback line is this
        // load's only output.
        load(VelocityNativeAdRequest.Builder("msm3_native_nofill").build(), "nofill")

        // The game's screen: a Material theme, as VelocityNativeAdView (a MaterialCardView) needs.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val screen = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Making the layout the content view attaches every child to the window, so frames() can
        // lay them out.
        activity.setContentView(screen)

        say("chat: the game's own view (title + button) goes on screen; registerViewForInteraction(view, [button])")
        val ownView = LinearLayout(activity)
        val cta = Button(activity).apply { text = chat.data.callToAction }
        ownView.addView(TextView(activity).apply { text = chat.data.title })
        ownView.addView(cta)
        screen.addView(ownView)
        // The button is the only view passed as clickable, so the performClick below is the tap
        // the SDK handles.
        chat.registerViewForInteraction(ownView, listOf(cta))
        // Lays the screen out so the registered view has a size and is on screen before the tap.
        frames(activity)
        say("(the user taps the button)")
        cta.performClick()
        printOpened()
        chat.unregisterViewForInteraction()
        // performClick returns true only while the button still has a click listener, so the
        // printed Boolean shows whether unregistering removed the SDK's listener.
        say("unregisterViewForInteraction(); a tap now: performClick() = ${cta.performClick()}")

        // Asked before binding, this is the predicted height; heightOf maps the Int back to a
        // height entry for printing.
        val viewType = card.getViewType()
        say("card: getViewType() = $viewType (${heightOf(viewType)} predicted); VelocityNativeAdView.create(activity, viewType), bindAdView")
        val view = VelocityNativeAdView.create(activity, viewType)
        // The bridge listeners are set before the page's messages are sent, so the effectiveRender
        // sent below reaches them.
        bridgeListeners(view, "SDK-rendered view")
        screen.addView(view)
        card.bindAdView(view)
        frames(activity)
        // Nothing from the page has arrived yet, so this shows the view's state before "ready".
        say("  placeholder shown: ${view.isPlaceholderVisibleForTesting}, height ${dp(view.height)}dp")
        // Throws if binding created no player surface; everything after this talks to this
        // WebView.
        val player = view.playerSurface!!.player.webView
        // "ready" makes the SDK answer with a command, which it evaluates as JavaScript on the
        // WebView and which lastCommand reads back.
        page(player, "ready", mapOf("protocolVersion" to 1, "capabilities" to listOf("fullscreen", "banner", "native", "video", "mraid")))
        val init = lastCommand(player)
        val payload = init.getJSONObject("payload")
        val config = payload.getJSONObject("config")
        say("  SDK -> player: ${init.getString("name")} bindId=${payload.getString("bindId")} title=\"${payload.getJSONObject("creative").getJSONObject("native").getJSONObject("assets").getString("title")}\"" +
            " requestedHeights=${config.get("requestedHeights")} appearance=${config.get("appearance")} theme=${config.get("theme")}")
        // The bindId is copied from the init payload so that the SDK matches this render to the
        // current binding. The height "250" is one of the two heights requested.
        val render = mapOf("bindId" to payload.getString("bindId"), "templateId" to "template-1", "height" to "250", "media" to "image")
        page(player, "effectiveRender", render)
        frames(activity)
        // After the render, getViewType is printed again so it can be compared with the prediction
        // made before binding.
        say("  placeholder shown: ${view.isPlaceholderVisibleForTesting}, height ${dp(view.height)}dp, getViewType() = ${heightOf(card.getViewType())}," +
            " nativeEffectiveRender = ${MeltaVanPluginBridge.nativeEffectiveRender(view)}")
        page(player, "shown", mapOf("omid" to "none", "render" to mapOf("v" to 1, "verdict" to "painted")))
        frames(activity)
        say("(the user taps the card in the player)")
        // The touch events reach the WebView before the page's clickThrough message, in the order
        // a real tap produces them.
        tap(player)
        // The destination is the ad's own clickUrl, so printOpened should show that URL in the
        // started intent.
        page(player, "clickThrough", mapOf("destination" to mapOf("kind" to "web", "url" to card.data.clickUrl), "source" to "tap", "slot" to "native", "tapConsumed" to false))
        printOpened()

        say("a Compose host replaces the views: card.createAdComposable() and chat.RegisterViewForInteraction { onClick -> the game's text }")
        screen.removeAllViews()
        // Captures the click lambda the composable hands out, so the user's tap can be invoked
        // directly without Compose input.
        var onClick: (() -> Unit)? = null
        screen.addView(ComposeView(activity).apply {
            setContent {
                Column {
                    card.createAdComposable()
                    chat.RegisterViewForInteraction { click ->
                        onClick = click
                        BasicText(chat.data.callToAction ?: "Open", Modifier.clickable(onClick = click))
                    }
                }
            }
        })
        frames(activity)
        // Throws if the composable hosts no view. The identity check below shows whether the
        // earlier player WebView was carried over.
        val composed = card.currentAdView!!
        say("  card's view in Compose: height ${dp(composed.height)}dp, same player: ${composed.playerSurface?.player?.webView === player}")
        say("(the user taps the game's text in Compose)")
        // Throws if the composition never ran the RegisterViewForInteraction content lambda.
        onClick!!()
        printOpened()

        // The listeners go on the view the composable now hosts, so the failure sent below is
        // reported for that view.
        bridgeListeners(composed, "Compose-hosted view")
        page(player, "renderFailed", mapOf("reason" to "templateError"))
        frames(activity)
        // The height is printed in px here, unlike the dp printed elsewhere.
        say("  height ${composed.height}px, player kept: ${composed.playerSurface != null}, nativeEffectiveRender = ${MeltaVanPluginBridge.nativeEffectiveRender(composed)}")

        chat.destroy()
        card.destroy()
        say("destroy() both: player destroyed ${player.destroyed}; load() again:")
        // The overload taking an existing ad reloads the destroyed card object itself, so its
        // callback shows what load does after destroy.
        load(card, "card")

        say("the server received:")
        for (r in server.received.drop(mark)) {
            when {
                // Fields absent from a body print as null, because a missing Gson member is null
                // and string templates render it as "null".
                r.path == "/v3/mobile/load" -> JsonParser.parseString(r.body).asJsonObject.let { b ->
                    say("  ${r.method} ${r.path} adUnitId=${b["adUnitId"]} adUnitDepth=${b["adUnitDepth"]} adHeights=${b["adHeights"]} prompt=${b["prompt"]}" +
                        " aiResponse=${b["aiResponse"]} messages=${b["messages"]} additionalContext=${b["additionalContext"]} includePreliminaryText=${b["includePreliminaryText"]}")
                }
                // Event codes are mapped back to EventCode names; a code with no matching entry is
                // printed as its number.
                r.path == "/events" -> JsonParser.parseString(r.body).asJsonObject["data"].asJsonObject.let { d ->
                    val code = d["event_code"].asInt
                    // Only the keys present with non-null values are appended. For example, a body
                    // with ad_unit_id "x" and a JSON-null error_code adds just " ad_unit_id="x"".
                    val extra = listOf("ad_unit_id", "error_code", "error_message").filter { d.has(it) && !d[it].isJsonNull }.joinToString("") { " $it=${d[it]}" }
                    say("  ${r.method} ${r.path} ${EventCode.entries.firstOrNull { it.code == code }?.name ?: code}$extra")
                }
                else -> say("  ${r.method} ${r.path}")
            }
        }
    }

    /** Loads [request] as the game does and prints the callback and the ad's data. */
    private fun load(request: VelocityNativeAdRequest, name: String): VelocityNativeAd =
        VelocityNativeAd(request).also { load(it, name) }

    /**
     * Only the two load callbacks set done; click and impression callbacks just print, so they do
     * not end the wait.
     */
    private fun load(ad: VelocityNativeAd, name: String) {
        var done = false
        ad.load(object : VelocityNativeAdListener {
            override fun onAdLoaded(nativeAd: VelocityNativeAd) {
                done = true
                say("  $name: onAdLoaded")
                val d = nativeAd.data
                say("    ad.data: adId=${d.adId} title=\"${d.title}\" description=\"${d.description}\" callToAction=\"${d.callToAction}\"" +
                    " advertiserName=\"${d.advertiserName}\" badgeLabel=\"${d.badgeLabel}\"")
                say("      advertiserIconUrl=${d.advertiserIconUrl} imagesByAspectRatio=${d.imagesByAspectRatio}")
                say("      clickUrl=${d.clickUrl} impressionUrl=${d.impressionUrl} preliminaryText=${d.preliminaryText?.let { "\"$it\"" }}")
            }

            override fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError) {
                done = true
                say("  $name: onAdFailedToLoad($error)")
            }

            override fun onAdClicked(nativeAd: VelocityNativeAd) = say("  $name: onAdClicked")

            override fun onAdImpression(nativeAd: VelocityNativeAd) = say("  $name: onAdImpression")
        })
        // Blocks until a load callback has run. The callbacks run on the main looper, which
        // idleUntil advances.
        MeltaVanInitPart.idleUntil { done }
    }

    /** Sets the plugin bridge's listeners on [view] from a plugin's worker thread. */
    private fun bridgeListeners(view: VelocityNativeAdView, what: String) {
        say("MeltaVanPluginBridge.setNativeEffectiveRenderListener / setNativeRenderFailureListener($what) from a worker thread")
        // The listeners are set off the main thread, as a plugin would set them.
        val worker = Thread {
            MeltaVanPluginBridge.setNativeEffectiveRenderListener(view) { say("  bridge: nativeEffectiveRender($it)") }
            MeltaVanPluginBridge.setNativeRenderFailureListener(view) { say("  bridge: nativeRenderFailure($it)") }
        }
        worker.start()
        // join makes the worker's calls finish first, and the idle then runs anything they posted
        // to the main looper.
        worker.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A message of the player page, as the page would post it. */
    private fun page(player: AdPlayerWebView, name: String, payload: Map<String, Any?>) {
        say("player -> $name ${JSONObject(payload)}")
        // Wraps the payload in the page's envelope (v 1, type "event"), so that receiveMessage
        // handles it as a page event.
        player.receiveMessage(JSONObject(mapOf("v" to 1, "type" to "event", "name" to name, "payload" to payload)).toString())
        // Idles so the SDK's handling posted to the main looper runs before the caller reads
        // state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The last message the SDK sent to the player page. */
    private fun lastCommand(player: AdPlayerWebView): JSONObject {
        val script = shadowOf(player).lastEvaluatedJavascript
        // The script has the form ...receive("<json>"). The text between the first "receive(" and
        // the last ")" is a quoted string literal. JSONTokener unquotes it, and JSONObject parses
        // the result. For example, receive("{\"name\":\"init\"}") yields {"name":"init"}. The cast
        // throws if the argument is not a string literal.
        return JSONObject(JSONTokener(script.substringAfter("receive(").substringBeforeLast(")")).nextValue() as String)
    }

    private fun tap(player: AdPlayerWebView) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share one down time and the point (10, 10), so they form a single tap.
            player.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        }
    }

    /** Runs a few traversals of the screen, as a painting page causes them, and waits for the pings. */
    private fun frames(activity: ComponentActivity) {
        // Five layout requests, each followed by 20 ms of looper time, add up to 100 ms of
        // simulated frames.
        repeat(5) {
            activity.window.decorView.requestLayout()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // The real sleep lets work on other threads finish, and the idle that follows runs
        // whatever it posted to the main looper.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printOpened() {
        // nextStartedActivity removes the intent it returns, so each call sees a new launch. With
        // none, the line prints "null null".
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        say("  opened: ${intent?.action} ${intent?.dataString}")
    }

    /**
     * Returns null when no height maps to the given view type.
     */
    private fun heightOf(viewType: Int) = VelocityNativeAdViewHeight.entries.firstOrNull { VelocityNativeAdView.viewTypeFor(it) == viewType }

    /**
     * Converts px to dp, rounded. For example, 375 px at density 1.5 gives 250.
     */
    private fun dp(px: Int) = Math.round(px / RuntimeEnvironment.getApplication().resources.displayMetrics.density)
}
