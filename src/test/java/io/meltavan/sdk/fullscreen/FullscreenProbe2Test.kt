package io.meltavan.sdk.fullscreen

import android.os.Message
import android.view.View
import android.webkit.WebView
import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.models.VelocityInterstitialAd
import io.meltavan.sdk.models.VelocityInterstitialAdRequest
import io.meltavan.sdk.models.VelocityRewardedAd
import io.meltavan.sdk.models.VelocityRewardedAdRequest
import io.meltavan.stub.AdServer
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ConcurrentRegistry
import unnamed.EventCode
import unnamed.InterstitialAdController

@RunWith(RobolectricTestRunner::class)
class FullscreenProbe2Test {
    private lateinit var server: AdServer

    @Before fun setUp() { server = SdkTestHost.start(); FullscreenDriver.reset() }
    @After fun tearDown() = SdkTestHost.stop()

    private fun step(tag: String, f: () -> Unit) = try { f() } catch (t: Throwable) { println("PROBE[$tag] FAILED $t"); t.printStackTrace(System.out) }
    private fun ia(unit: String) = VelocityInterstitialAd(VelocityInterstitialAdRequest.Builder(unit).build())
    private fun settle() { Thread.sleep(200); SdkTestHost.idleUntil("x") { true } }

    @Test fun loadCodes() {
        step("blank") { val d = FullscreenDriver(); ia("  ").load(d.listener); settle(); println("PROBE[codes] blank ${d.calls}") }
        step("nofill") { val d = FullscreenDriver(); ia("unit-nofill").load(d.listener); d.await("onAd"); println("PROBE[codes] nofill ${d.calls}") }
        step("loading+loaded") { val d = FullscreenDriver(); val a = ia("unit-html"); a.load(d.listener); a.load(d.listener); d.await("onAdLoaded"); a.load(d.listener); settle(); println("PROBE[codes] twice ${d.calls} ready=${a.isReady()}") ; a.destroy(); a.load(d.listener); settle(); println("PROBE[codes] destroyed ${d.calls} ready=${a.isReady()}") }
        step("cap") { server.config["fullscreenCreativeCap"] = 1; SdkTestHost.startServer(); }
        step("noadapter") { val d = FullscreenDriver(); val saved = ConcurrentRegistry.registry.remove("vlcBidder"); ia("unit-html").load(d.listener); d.await("onAd"); ConcurrentRegistry.registry["vlcBidder"] = saved; println("PROBE[codes] noadapter ${d.calls}") }
        step("notinit") { SdkTestHost.resetSdk(); val d = FullscreenDriver(); ia("unit-html").load(d.listener); settle(); println("PROBE[codes] notinit ${d.calls}") }
        step("inprogress") { server.initGate = CountDownLatch(1); val cb = io.meltavan.sdk.MeltaVan.initSDK(org.robolectric.RuntimeEnvironment.getApplication(), io.meltavan.sdk.models.MeltaVanInitRequest.Builder("k").build(), SdkTestHost.InitCallback()); val d = FullscreenDriver(); ia("unit-html").load(d.listener); settle(); println("PROBE[codes] inprogress ${d.calls}"); server.initGate!!.countDown(); SdkTestHost.idleUntil("init") { unnamed.SdkInitializer.isInitialized } }
    }

    @Test fun capAndSlot() {
        server = SdkTestHost.startServer(); server.config["fullscreenCreativeCap"] = 1; SdkTestHost.initSdk()
        val d = FullscreenDriver(); val a = ia("unit-html"); val b = ia("unit-html")
        a.load(d.listener); d.await("onAdLoaded"); b.load(d.listener); settle(); println("PROBE[cap] second ${d.calls}")
        d.show { a.show(it) }; d.ready(); d.shown(); d.close(); println("PROBE[cap] after close ${d.calls} counter=${unnamed.ActiveAdCounter.counter.get()}")
        d.calls.clear(); b.load(d.listener); d.await("onAd"); println("PROBE[cap] b after ${d.calls}")
        d.calls.clear(); a.show(d.app); settle(); println("PROBE[cap] spent show ${d.calls}"); a.load(d.listener); settle(); println("PROBE[cap] spent load ${d.calls}")
    }

    @Test fun showCodes() {
        val d = FullscreenDriver()
        step("notready") { ia("unit-html").show(d.app); settle(); println("PROBE[show] notloaded ${d.calls}") }
        step("notready2") { val a = ia("unit-html"); a.load(d.listener); a.show(d.app); settle(); println("PROBE[show] loading ${d.calls}"); d.await("onAdLoaded") }
        step("expired") { d.calls.clear(); val a = ia("unit-html"); a.controller = InterstitialAdController(a, expirationMillis = 0L); a.load(d.listener); d.await("onAd"); println("PROBE[show] ready=${a.isReady()}"); a.show(d.app); settle(); println("PROBE[show] expired ${d.calls}") }
        step("destroyed") { d.calls.clear(); val a = ia("unit-html"); a.load(d.listener); d.await("onAdLoaded"); a.destroy(); a.show(d.app); settle(); println("PROBE[show] destroyed ${d.calls} ready=${a.isReady()}") }
        step("another") { d.calls.clear(); val a = ia("unit-html"); val b = ia("unit-html"); a.load(d.listener); b.load(d.listener); SdkTestHost.idleUntil("2") { d.calls.size >= 2 }; d.show { a.show(it) }; a.show(d.app); settle(); println("PROBE[show] again ${d.calls}"); b.show(d.app); settle(); println("PROBE[show] another ${d.calls}"); d.close(); println("PROBE[show] closed ${d.calls}") }
        step("nevershown") { d.calls.clear(); val a = ia("unit-html"); a.load(d.listener); d.await("onAdLoaded"); a.show(d.app); settle(); SdkTestHost.idleFor(6000); settle(); println("PROBE[show] watchdog ${d.calls} ready=${a.isReady()}") }
    }

    @Test fun emergencyAndPopups() {
        val d = FullscreenDriver(); val a = ia("unit-html"); a.load(d.listener); d.await("onAdLoaded")
        d.show { a.show(it) }; d.ready(); d.shown()
        step("popup") {
            val chrome = shadowOf(d.player).webChromeClient
            val msg = Message.obtain(); msg.obj = d.player.WebViewTransport()
            println("PROBE[em] popup without tap: " + chrome.onCreateWindow(d.player, false, false, Message.obtain().also { it.obj = d.player.WebViewTransport() }))
            d.tap()
            println("PROBE[em] popup after tap: " + chrome.onCreateWindow(d.player, false, true, Message.obtain().also { it.obj = d.player.WebViewTransport(); it.target = android.os.Handler(android.os.Looper.getMainLooper()) }))
            println("PROBE[em] children ${d.player.childWindows.size}")
        }
        step("em") {
            SdkTestHost.idleFor(15_000); settle()
            val root = d.activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup
            val frame = root.getChildAt(0) as android.view.ViewGroup
            for (i in 0 until frame.childCount) { val v = frame.getChildAt(i); println("PROBE[em] child $v vis=${v.visibility} ${(v as? android.widget.TextView)?.text} ${v.contentDescription}") }
            val button = (0 until frame.childCount).map { frame.getChildAt(it) }.first { it is android.widget.TextView }
            button.performClick(); d.finish()
            println("PROBE[em] ${d.calls} events ${server.events().map { it.get("event_code").asInt }.map { c -> EventCode.values().first { it.code == c } }}")
        }
    }
}
