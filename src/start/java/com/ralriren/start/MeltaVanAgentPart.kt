/*
 * Plays one sponsored-agent ad through its whole life inside Robolectric and prints each step,
 * from the load, the hidden warm-up and the tap to the agent screen and its close. Progress moves
 * forward only by driving the main looper or waiting with MeltaVanInitPart.idleUntil. A throwaway
 * SdkLogger buffers SDK log lines, which are printed between steps and removed before the final
 * report. The warm-up answers are given to PageWarmer's WebView before the first tap. The screen
 * is built from the intent the tap queued, so the second tap, the page messages and the
 * file-chooser results all act on that one SponsoredAgentActivity instance.
 */
package com.ralriren.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.JsonParser
import io.meltavan.sdk.R
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdRequest
import io.meltavan.sdk.sponsoredagent.SponsoredAgentActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode
import unnamed.PageWarmer
import unnamed.SdkLogger
import unnamed.TimingCounters
import unnamed.VelocityLogger

/**
 * MeltaVan's sponsored agent part of the start: the user taps a native ad whose agent type is sponsored_agent (from
 * the stand-in server), and the agent screen opens on the page the server serves at /agent/<id>. Robolectric runs no
 * JavaScript, so the page's messages are sent as the page would send them; the user picks a photo for the page's file
 * input, cancels a camera capture, and the page closes the screen. Prints each callback, what the screen did, the SDK's
 * sponsored-agent log lines, the events and pings the server received meanwhile, and the files left behind.
 */
internal object MeltaVanAgentPart {

    private const val UNIT = "msm3_native_agent"

    private fun say(line: String) = println("[agent] $line")

    @JvmStatic
    fun run() {
        val server = MeltaVanInitPart.server
        // Index into server.received at the start, so the final listing shows only requests made
        // after this point.
        val mark = server.received.size
        val logs = mutableListOf<String>()
        // Each of the four callbacks keeps only the message; tags, error codes and throwables are
        // dropped.
        val logger = object : SdkLogger {
            override fun logInfo(tag: String, message: String) { logs += message }
            override fun logInfoWithError(tag: String, message: String, errorCode: Int, error: Throwable?) { logs += message }
            override fun logError(tag: String, message: String) { logs += message }
            override fun logErrorWithError(tag: String, message: String, errorCode: Int, error: Throwable?) { logs += message }
        }
        VelocityLogger.listeners.add(logger)
        // Keeps lines containing "ponsored-agent", which matches both capitalisations, or
        // "MULTI_PROFILE", minus any mentioning "event". Clearing the buffer afterwards makes each
        // call show only lines since the previous one, e.g. PageWarmer.finish's "Sponsored-agent
        // warm-up of … ended: path-ok".
        fun printLogs() {
            logs.filter { (it.contains("ponsored-agent") || it.contains("MULTI_PROFILE")) && !it.contains("event") }
                .forEach { say("  log: $it") }
            logs.clear()
        }

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = VelocityNativeAd(VelocityNativeAdRequest.Builder(UNIT).build())
        // Both load callbacks set this, so the wait below ends on a failed load as well as a
        // successful one.
        var loaded = false
        say("load($UNIT)")
        ad.load(object : VelocityNativeAdListener {
            override fun onAdLoaded(nativeAd: VelocityNativeAd) { loaded = true; say("  onAdLoaded($nativeAd)") }
            override fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError) { loaded = true; say("  onAdFailedToLoad($error)") }
            override fun onAdClicked(nativeAd: VelocityNativeAd) = say("  onAdClicked")
            override fun onAdImpression(nativeAd: VelocityNativeAd) = say("  onAdImpression")
        })
        MeltaVanInitPart.idleUntil { loaded }
        say("  agentType = ${ad.nativeAdExtended.agentType}, click URL = ${ad.data.clickUrl}")
        val button = Button(host).apply { text = "Open" }
        host.setContentView(button)
        ad.registerViewForInteraction(button, listOf(button))

        say("(the ad is on screen)")
        // Each check requests a layout and advances the main looper 20 ms, repeating until
        // PageWarmer.startWarm has set a current session.
        MeltaVanInitPart.idleUntil {
            host.window.decorView.requestLayout()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            PageWarmer.currentSession != null
        }
        // PageWarmer.finish nulls the session's webView, so this read has to come before the
        // warm-up answers below end it.
        val warm = PageWarmer.currentSession!!.webView!!
        say("  warm-up: a hidden WebView loaded ${shadowOf(warm).lastLoadedUrl}")
        say("(the page answers as the stand-in page does: title velocity-warm:ok)")
        // The chrome client the warmer installed is called directly with the title the page would
        // set; under PageWarmer's protocol an ok answer marks the page warmed and, for a full
        // warm, loads the click URL with #velocity-warm-path.
        shadowOf(warm).webChromeClient!!.onReceivedTitle(warm, "velocity-warm:ok")
        say("  warmed pages ${PageWarmer.warmedPages}; the WebView loaded ${shadowOf(warm).lastLoadedUrl}")
        say("(the page answers velocity-warm:path-ok)")
        // path-ok is the state under which PageWarmer.finish stores the page in lastPathWarmTimes;
        // the next line shows the recorded keys and whether the session is still current.
        shadowOf(warm).webChromeClient!!.onReceivedTitle(warm, "velocity-warm:path-ok")
        say("  click path warmed: ${PageWarmer.lastPathWarmTimes.keys}; warm-up running: ${PageWarmer.currentSession != null}")
        printLogs()

        say("(the user taps the ad)")
        button.performClick()
        // Robolectric only queues the started intent; it is replayed into buildActivity below to
        // bring the screen up.
        val intent = shadowOf(host).nextStartedActivity
        say("  started ${intent.component?.className}")
        val extras = intent.extras!!
        // Sorted keys keep the printed order stable from run to run.
        for (key in extras.keySet().sorted()) say("    ${key.removePrefix("io.meltavan.sdk.extra.")} = ${extras.get(key)}")
        say("  fullscreen slot = ${TimingCounters.fullscreenSlot.get()} (the session token: claimed)")
        val controller = Robolectric.buildActivity(SponsoredAgentActivity::class.java, intent).setup()
        val screen = controller.get()
        // Relies on the screen's root holding the WebView at index 0 and the close button at index
        // 1; the casts throw if that layout changes.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = root.getChildAt(0) as WebView
        val close = root.getChildAt(1)
        fun closeButton() = if (close.visibility == View.VISIBLE) "shown" else "hidden"
        say("the screen is up: fullscreen slot = ${TimingCounters.fullscreenSlot.get()} (negated: the screen holds it)")
        val theme = screen.packageManager.getActivityInfo(screen.componentName, 0).theme
        say("  theme ${screen.resources.getResourceName(theme)} (R.style.Theme_MeltaVan_SponsoredAgent: ${theme == R.style.Theme_MeltaVan_SponsoredAgent}), " +
            "close button \"${(close as android.widget.TextView).text}\"")
        say("  WebView loaded ${shadowOf(web).lastLoadedUrl}")
        with(web.settings) {
            say("  settings: javaScript=$javaScriptEnabled domStorage=$domStorageEnabled fileAccess=$allowFileAccess " +
                "contentAccess=$allowContentAccess mixedContentMode=$mixedContentMode cacheMode=$cacheMode")
        }
        printLogs()
        say("  close button ${closeButton()}")

        say("(the user taps the ad again while the screen shows)")
        // nextStartedActivity prints null when this tap queued no new activity.
        button.performClick()
        say("  started: ${shadowOf(host).nextStartedActivity}")
        printLogs()

        // Moves the main looper on 5 s with no ready message, then reports whether the close
        // button has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        say("(5 s pass without the page's ready) close button ${closeButton()}")

        val origin = server.baseUrl()
        fun page(message: String) {
            say("page -> SDK: $message")
            screen.receiveMessage(message, origin, true)
        }
        // The SDK's reply to ready is read back from the WebView's last evaluated JavaScript.
        page("""{"source":"velocity-sponsored-agent","type":"ready","protocolVersion":1,"uiVersion":"stand-in-1"}""")
        say("  close button ${closeButton()}")
        say("  SDK -> page: ${shadowOf(web).lastEvaluatedJavascript}")
        page("""{"source":"velocity-sponsored-agent","type":"appearance","colorScheme":"dark",""" +
            """"statusBar":{"style":"dark","color":"#FFFFFF"},"navigationBar":{"style":"light","color":"#102030"}}""")
        // The bar appearance and the root background are read back after the appearance message to
        // show what it applied.
        val bars = WindowInsetsControllerCompat(screen.window, screen.window.decorView)
        say("  light status bar (dark icons) = ${bars.isAppearanceLightStatusBars}, light navigation bar = " +
            "${bars.isAppearanceLightNavigationBars}, background = #" +
            Integer.toHexString((root.background as ColorDrawable).color))
        // Whether the intent this starts carries the Custom Tabs session extra shows how the URL
        // was opened.
        page("""{"source":"velocity-sponsored-agent","type":"open-url","url":"https://offer.example/agent?x=1"}""")
        val opened = shadowOf(screen).nextStartedActivity
        say("  started ${opened.action} ${opened.dataString} (Custom Tabs: ${opened.hasExtra("android.support.customtabs.extra.SESSION")})")
        page("""{"source":"velocity-sponsored-agent","type":"reply"}""")
        say("  started: ${shadowOf(screen).nextStartedActivity}")
        say("page -> SDK, from another origin (https://other.example): close")
        screen.receiveMessage("""{"source":"velocity-sponsored-agent","type":"close"}""", "https://other.example", true)
        say("  finishing = ${screen.isFinishing}")
        printLogs()

        val chromeClient = shadowOf(web).webChromeClient!!
        var answers = 0
        // Opens the page's file chooser with a callback that counts answers, then drains the
        // for-result queue, skipping non-chooser intents, until an ACTION_CHOOSER appears; the
        // inner loop breaks on an empty queue so idleUntil can advance and retry. The chooser is
        // returned so a result can be delivered to it.
        fun fileInput(): Intent {
            val asked = chromeClient.onShowFileChooser(web, ValueCallback<Array<Uri>?> { value ->
                answers++
                say("  the page received ${value?.joinToString() ?: "null"}")
            }, SdkTestHost.imageChooserParams)
            var chooser: Intent? = null
            MeltaVanInitPart.idleUntil {
                while (chooser == null) chooser = (shadowOf(screen).nextStartedActivityForResult ?: break).intent
                    .takeIf { it.action == Intent.ACTION_CHOOSER }
                chooser != null
            }
            @Suppress("DEPRECATION")
            val offered = chooser!!.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)?.map { it as Intent }.orEmpty()
            say("  handled = $asked; chooser: ${chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)}" +
                offered.joinToString("") { " + $it output=${it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)}" })
            return chooser!!
        }
        say("(the page's file input; the device has no camera)")
        val gallery = fileInput()
        val photo = Uri.parse("content://gallery.example/photos/42")
        // Gives the picked URI readable content so the screen can open it.
        shadowOf(screen.contentResolver).registerInputStream(photo, "stand-in jpeg".byteInputStream())
        say("(the user picks $photo)")
        // The result is addressed to the chooser intent; answers reaching 1 shows the page
        // received it.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        MeltaVanInitPart.idleUntil { answers == 1 }

        say("(the file input again, now with a camera app on the device)")
        // The camera feature plus an activity filtering ACTION_IMAGE_CAPTURE in the default
        // category make a capture resolvable, so the chooser can offer one.
        val camera = ComponentName("camera.example", "camera.example.Capture")
        shadowOf(screen.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(screen.packageManager).addActivityIfNotPresent(camera)
        shadowOf(screen.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        val captures = File(screen.cacheDir, "velocity_ads_agent_captures")
        val capture = fileInput()
        say("  capture folder: ${captures.list()?.toList()}")
        say("(the user cancels the camera)")
        shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null)
        // Waits for the page's second answer and for the capture folder to be missing or empty,
        // showing what the cancel left there.
        MeltaVanInitPart.idleUntil { answers == 2 && captures.list().isNullOrEmpty() }
        say("  capture folder: ${captures.list()?.toList()}")
        val uploads = File(screen.cacheDir, "velocity_ads_agent_uploads")
        say("  files the screen keeps: ${uploads.walk().filter { it.isFile }.map { it.relativeTo(screen.cacheDir) }.toList()}")

        page("""{"source":"velocity-sponsored-agent","type":"close"}""")
        say("  finishing = ${screen.isFinishing}")
        // The lifecycle is driven to destroy explicitly after the page's close.
        controller.pause().stop().destroy()
        // Ends once the server holds the sponsored-agent load-timing event and the uploads folder
        // has no files.
        MeltaVanInitPart.idleUntil {
            server.events().any { it.get("event_code").asInt == EventCode.NATIVE_AD_SPONSORED_AGENT_LOAD_TIMING.code } &&
                !uploads.walk().any { it.isFile }
        }
        say("the screen is closed: fullscreen slot = ${TimingCounters.fullscreenSlot.get()}")
        printLogs()
        VelocityLogger.listeners.remove(logger)

        say("the server received:")
        // Non-event requests print method and path only; event bodies are parsed for their data
        // object, the code shown as its EventCode name when known, else the number, and null
        // extra_data or error_message omitted.
        for (r in server.received.drop(mark)) {
            if (r.path != "/events") {
                say("  ${r.method} ${r.path}")
                continue
            }
            val data = JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("data")
            val code = data.get("event_code").asInt
            val extra = data.get("extra_data")?.takeIf { !it.isJsonNull }?.let { " extra_data=${it.asString}" }.orEmpty()
            val error = data.get("error_message")?.takeIf { !it.isJsonNull }?.let { " error_message=$it" }.orEmpty()
            say("  ${r.method} ${r.path} ${EventCode.entries.firstOrNull { it.code == code }?.name ?: code}$error$extra")
        }
        // Lists files still present in either agent cache folder, relative to the cache directory.
        val left = listOf(uploads, captures).flatMap { dir -> dir.walk().filter { it.isFile }.map { it.relativeTo(screen.cacheDir) }.toList() }
        say("files left in the agent's cache folders: $left")
    }
}
