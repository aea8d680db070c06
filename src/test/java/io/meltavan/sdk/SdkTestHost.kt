package io.meltavan.sdk

import android.content.Intent
import android.os.Looper
import android.webkit.WebChromeClient
import io.meltavan.sdk.listeners.MeltaVanInitListener
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanInitRequest
import io.meltavan.stub.AdServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonObject
import unnamed.EventCode
import unnamed.SdkConfig
import unnamed.SdkInitializer
import unnamed.SdkLogger
import unnamed.TimingCounters
import unnamed.VelocityLogger
import java.util.concurrent.CopyOnWriteArrayList
import java.time.Duration

/**
 * The MeltaVan tests' host: a fresh stand-in ad server per test, the SDK pointed at it and initialised
 * against it, and the main looper driven until what a test waits for holds.
 *
 * The SDK's objects (SdkInitializer, RemoteConfig, EventReporter, ...) are JVM-wide and outlive a test, while
 * Robolectric gives each test a new Application: [start] puts them back to "never initialised" and inits again,
 * so every test starts from the same state with the current Application.
 */
object SdkTestHost {

    const val APP_KEY = "test-app-key"

    /** What a page's image file input hands the WebView's chooser: one file, of any image type. */
    val imageChooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The current test's stand-in server. */
    @JvmStatic
    lateinit var server: AdServer
        private set

    /** A fresh server, the SDK reset and pointed at it, then initialised (waits for onInitSuccess). For @Before. */
    @JvmStatic
    fun start(): AdServer = startServer().also { initSdk().error?.let { throw AssertionError("init failed: $it") } }

    /** A fresh server with the SDK reset and pointed at it, not initialised: set up the server, then [initSdk]. */
    @JvmStatic
    fun startServer(): AdServer {
        if (this::server.isInitialized) server.close()
        server = AdServer.start()
        System.setProperty("io.meltavan.sdk.GATEWAY_URL", server.baseUrl())
        System.setProperty("io.meltavan.sdk.COLLECTOR_URL", server.baseUrl())
        resetSdk()
        return server
    }

    /** For @After: closes the server and drops the settings. */
    @JvmStatic
    fun stop() {
        if (this::server.isInitialized) server.close()
        System.clearProperty("io.meltavan.sdk.GATEWAY_URL")
        System.clearProperty("io.meltavan.sdk.COLLECTOR_URL")
    }

    /**
     * The SDK as never initialised: no init state, privacy flags, user id, plugin or mediation info, and the
     * fullscreen guard free. An init still running (from an earlier test) is let finish first.
     */
    @JvmStatic
    fun resetSdk() {
        idleUntil("an earlier init to end") { SdkInitializer.state != SdkInitializer.InitState.IN_PROGRESS }
        synchronized(SdkInitializer) { SdkInitializer.state = SdkInitializer.InitState.NOT_INITIALIZED }
        SdkConfig.instance = null
        SdkInitializer.client = null
        SdkInitializer.consent = null
        SdkInitializer.doNotSell = null
        SdkInitializer.isChildDirected = null
        SdkInitializer.publisherUserId = null
        SdkInitializer.pluginType = null
        SdkInitializer.pluginVersion = null
        SdkInitializer.mediationName = null
        SdkInitializer.mediationAdapterVersion = null
        SdkInitializer.mediationSdkVersion = null
        TimingCounters.fullscreenSlot.set(0)
        logs.clear()
        if (VelocityLogger.listeners.none { it === recorder }) VelocityLogger.listeners.add(recorder)
    }

    /** Every message the SDK logged since the last reset, as "<tag>: <message>" (all levels, coded or not). */
    @JvmStatic
    val logs: MutableList<String> = CopyOnWriteArrayList()

    private val recorder = object : SdkLogger {
        override fun logInfo(tag: String, message: String) { logs.add("$tag: $message") }
        override fun logInfoWithError(tag: String, message: String, errorCode: Int, error: Throwable?) { logs.add("$tag: $message") }
        override fun logError(tag: String, message: String) { logs.add("$tag: $message") }
        override fun logErrorWithError(tag: String, message: String, errorCode: Int, error: Throwable?) { logs.add("$tag: $message") }
    }

    /** Calls MeltaVan.initSDK with the current Application and waits for its callback. */
    @JvmStatic
    @JvmOverloads
    fun initSdk(appKey: String = APP_KEY): InitCallback {
        val callback = InitCallback()
        MeltaVan.initSDK(RuntimeEnvironment.getApplication(), MeltaVanInitRequest.Builder(appKey).build(), callback)
        idleUntil("the init callback", 30_000) { callback.called }
        return callback
    }

    /** Records the init callback: which one, its error, and whether it came on the main thread. */
    class InitCallback : MeltaVanInitListener {
        @Volatile var success = false
        @Volatile var error: MeltaVanError? = null
        @Volatile var count = 0
        @Volatile var onMainThread = false
        val called: Boolean get() = count > 0

        override fun onInitSuccess() = record { success = true }

        override fun onInitFailure(error: MeltaVanError) = record { this.error = error }

        private fun record(what: () -> Unit) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            what()
            count++
        }
    }

    /**
     * Runs the main looper's due tasks, with short sleeps for the SDK's IO threads, until [condition] holds;
     * fails after [timeoutMs].
     */
    @JvmStatic
    @JvmOverloads
    fun idleUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Advances the main looper's clock (for postDelayed / delay on the main dispatcher), running what falls due. */
    @JvmStatic
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits until the server has received a request that [match] accepts, and returns it. */
    @JvmStatic
    fun awaitRequest(what: String, match: (AdServer.Received) -> Boolean): AdServer.Received {
        var found: AdServer.Received? = null
        idleUntil(what) { found = server.received.firstOrNull(match); found != null }
        return found!!
    }

    /** The events the collector received with [code], in order. */
    @JvmStatic
    fun events(code: EventCode): List<JsonObject> = server.events().filter { it.get("event_code").asInt == code.code }

    /** Waits until the collector has received an event with [code], and returns the first. */
    @JvmStatic
    fun awaitEvent(code: EventCode): JsonObject {
        idleUntil("event $code") { events(code).isNotEmpty() }
        return events(code).first()
    }
}
