package io.meltavan.sdk.fullscreen

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.sdk.models.VelocityRewardedAd
import io.meltavan.sdk.models.VelocityRewardedAdRequest
import io.meltavan.stub.AdServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.EventCode

@RunWith(RobolectricTestRunner::class)
class FullscreenProbeTest {
    private lateinit var server: AdServer

    @Before fun setUp() { server = SdkTestHost.start(); FullscreenDriver.reset() }
    @After fun tearDown() = SdkTestHost.stop()

    private fun dump(tag: String, d: FullscreenDriver) {
        Thread.sleep(300); SdkTestHost.idleUntil("x") { true }
        println("PROBE[$tag] calls ${d.calls}")
        println("PROBE[$tag] pings ${server.pings()}")
        println("PROBE[$tag] events " + server.events().map { e -> val c = e.get("event_code").asInt; (EventCode.values().firstOrNull { it.code == c }?.name ?: "$c") + (if (e.has("error_code")) "(${e.get("error_code")})" else "") + (if (e.has("request_id")) "[${e.get("request_id").asString}]" else "") })
    }

    private fun step(tag: String, f: () -> Unit) = try { f() } catch (t: Throwable) { println("PROBE[$tag] FAILED $t"); t.printStackTrace(System.out) }

    @Test fun rewardedVideo() {
        val d = FullscreenDriver()
        val ad = VelocityRewardedAd(VelocityRewardedAdRequest.Builder("unit-video").build())
        ad.load(d.listener)
        step("rv") { d.await("onAd") }
        println("PROBE[rv] loaded ${d.calls}")
        val intent = d.show { ad.show(it) }
        println("PROBE[rv] intent ${intent?.extras}")
        if (intent == null) { dump("rv", d); return }
        step("rv") {
            d.ready()
            println("PROBE[rv] init ${d.initMessage()}")
            println("PROBE[rv] lastjs ${shadowOf(d.player).lastEvaluatedJavascript}")
            d.shown()
            for (n in listOf("videoStart", "firstQuartile", "midpoint", "thirdQuartile", "videoComplete", "endCardShown")) d.send(n, """{"positionMs":1000}""")
            println("PROBE[rv] after video ${d.calls}")
            d.tap(); d.clickThrough(url = d.creative().getJSONObject("companion").getJSONObject("clickDestination").getString("url"), slot = "endCard")
            println("PROBE[rv] opened ${d.opened()}")
            d.clickThrough(url = d.creative().getString("privacyUrl"), source = "privacy", slot = "privacy")
            println("PROBE[rv] opened privacy ${d.opened()}")
            d.close()
        }
        dump("rv", d)
    }

    @Test fun rotationAndBack() {
        val d = FullscreenDriver()
        val ad = VelocityRewardedAd(VelocityRewardedAdRequest.Builder("unit-html").build())
        ad.load(d.listener); d.await("onAdLoaded")
        d.show { ad.show(it) }
        step("rot") {
            d.ready(); d.shown()
            SdkTestHost.idleFor(6000)
            println("PROBE[rot] after timer ${d.calls}")
            val landscape = Configuration(d.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
            d.screen!!.configurationChange(landscape)
            println("PROBE[rot] after configChange same activity? presenter=${d.activity.presenter} calls ${d.calls}")
            d.screen!!.recreate()
            println("PROBE[rot] after recreate presenter=${d.activity.presenter} finishing=${d.activity.isFinishing}")
            d.pageStarted(); d.ready(); d.shown(); d.send("reward")
            println("PROBE[rot] after recreate calls ${d.calls}")
            d.activity.onBackPressedDispatcher.onBackPressed()
            println("PROBE[rot] back: last js ${shadowOf(d.player).lastEvaluatedJavascript} finishing=${d.activity.isFinishing}")
            d.close()
        }
        dump("rot", d)
    }

    @Test fun rendererLoss() {
        val d = FullscreenDriver()
        val ad = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder("unit-image").build())
        ad.load(d.listener); d.await("onAdLoaded")
        d.show { ad.show(it) }
        step("rl") {
            d.ready()
            val gone = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
            val old = d.player
            shadowOf(old).webViewClient.onRenderProcessGone(old, gone)
            println("PROBE[rl] rebuilt? ${d.player !== old}")
            d.pageStarted(); d.ready(); d.shown()
            val p2 = d.player
            shadowOf(p2).webViewClient.onRenderProcessGone(p2, gone)
            SdkTestHost.idleUntil("x") { true }
            println("PROBE[rl] after second loss finishing=${d.activity.isFinishing} calls ${d.calls}")
            d.finish()
        }
        dump("rl", d)
    }

    @Test fun upload() {
        val d = FullscreenDriver()
        val ad = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder("unit-upload").build())
        ad.load(d.listener); d.await("onAdLoaded")
        d.show { ad.show(it) }
        step("up") {
            d.ready(); d.shown()
            var got: Array<Uri>? = null
            val cb = ValueCallback<Array<Uri>> { got = it; println("PROBE[up] callback ${it?.toList()}") }
            val accepted = shadowOf(d.player).webChromeClient.onShowFileChooser(d.player, cb, null)
            SdkTestHost.idleUntil("x") { true }
            val req = shadowOf(d.activity).nextStartedActivityForResult
            println("PROBE[up] accepted=$accepted chooser=${req?.intent} ${req?.intent?.extras}")
            val picked = Uri.parse("content://com.example.photos/1")
            shadowOf(d.activity.contentResolver).registerInputStream(picked, "PNGDATA".byteInputStream())
            shadowOf(d.activity).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent().setData(picked))
            SdkTestHost.idleUntil("upload", 3000) { got != null }
            println("PROBE[up] got ${got?.toList()} exists=${got?.firstOrNull()?.path?.let { java.io.File(it).exists() }}")
            d.close()
        }
        dump("up", d)
    }
}
