/*
 * Checks that settings made on MeltaVan and on the plugin and mediation bridges reach request
 * bodies and event fields, read back from the local server. Requests carry them as publisherUserId
 * and metadata.mobileMetadata, whose deviceToken is itself a JSON string holding the privacy
 * flags. Events carry them as flat snake_case fields. The second test gives the server a mediation
 * config naming adapter classes, two of them declared here. It then checks which adapters were
 * initialised and which tokens reach the load request.
 */
package io.meltavan.sdk

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.meltavan.sdk.listeners.VelocityNativeAdListener
import io.meltavan.sdk.mediation.AdPayloadResult
import io.meltavan.sdk.mediation.MediationAdapter
import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.VelocityNativeAd
import io.meltavan.sdk.models.VelocityNativeAdRequest
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the app sets reaches the requests and events; mediation adapters the server names give tokens. */
@RunWith(RobolectricTestRunner::class)
class MeltaVanSettingsTest {

    @After
    fun tearDown() = SdkTestHost.stop()

    @Test
    fun privacyFlagsUserIdPluginAndMediationInfoReachRequestsAndEventsAndTheLastCallWins() {
        SdkTestHost.startServer()
        // These are set before init, so the init request must already carry them. Do-not-sell and
        // child-directed stay unset and must be missing or JSON null in the token.
        MeltaVan.setConsent(true)
        MeltaVan.setUserId("user-1")
        MeltaVanPluginBridge.setPluginInfo("unity", "1.0")
        MeltaVanMediationBridge.setMediationInfo("max", "13.1.0.0", "13.1.0")
        SdkTestHost.initSdk()

        val init = SdkTestHost.awaitRequest("the init request") { it.path == "/mobile/init" }.json()
        assertSettings(init, "user-1", "unity", "max", consent = true, doNotSell = null, childDirected = null)
        val initEvent = SdkTestHost.awaitEvent(unnamed.EventCode.INIT_CALLBACK_SUCCESS)
        assertEquals("user-1", initEvent["publisher_user_id"].asString)
        assertEquals("unity", initEvent["plugin_type"].asString)
        assertEquals("max", initEvent["mediation_name"].asString)
        assertEquals(true, initEvent["consent"].asBoolean)

        // Every setting changes after init, and the next load request and later events must show
        // only the new values.
        MeltaVan.setConsent(false)
        MeltaVan.setDoNotSell(true)
        MeltaVan.setIsChildDirected(true)
        MeltaVan.setUserId("user-2")
        MeltaVanPluginBridge.setPluginInfo("flutter", "2.0")
        MeltaVanMediationBridge.setMediationInfo("levelplay", "8.0.0.0", null)
        loadNative("unit-native")

        val load = SdkTestHost.awaitRequest("the load request") { it.path == "/v3/mobile/load" }.json()
        assertSettings(load, "user-2", "flutter", "levelplay", consent = false, doNotSell = true, childDirected = true)
        // Earlier events with the old values are still on the server, so the test looks for the
        // first event with the new user id rather than taking the latest.
        var event: JsonObject? = null
        SdkTestHost.idleUntil("an event after the change") {
            event = SdkTestHost.server.events().firstOrNull { it["publisher_user_id"]?.asString == "user-2" }
            event != null
        }
        assertEquals("flutter", event!!["plugin_type"].asString)
        assertEquals("levelplay", event!!["mediation_name"].asString)
        assertEquals(listOf(false, true, true), listOf("consent", "do_not_sell", "is_child_directed").map { event!![it].asBoolean })
    }

    @Test
    fun mediationAdaptersNamedByTheServerAreCreatedInitialisedAndAskedForTokensWithinTheTimeout() {
        val server = SdkTestHost.startServer()
        // tokenTimeoutMs 300 is shorter than SlowAdapter's 1 s delay. "quick" gives its token.
        // "failing" reports a failed init. "slow" misses the timeout. "missing" names a class that
        // does not exist, which is only logged.
        server.mediationConfigJson = """{"enabled": true, "tokenTimeoutMs": 300, "adapters": [
            {"key": "quick", "className": "${QuickAdapter::class.java.name}", "initParams": {"token": "quick-token"}},
            {"key": "failing", "className": "${QuickAdapter::class.java.name}", "initParams": {"fail": true}},
            {"key": "slow", "className": "${SlowAdapter::class.java.name}", "initParams": {}},
            {"key": "missing", "className": "com.example.NoSuchAdapter"}]}"""
        SdkTestHost.initSdk()

        // initCalls is shared by every QuickAdapter instance, including the failing one, so the
        // check uses contains rather than equality.
        assertTrue(QuickAdapter.initCalls.contains(mapOf("token" to "quick-token")))
        assertTrue(SlowAdapter.initialized)
        // SdkTestHost.logs holds log lines as "tag: message".
        assertTrue(SdkTestHost.logs.contains("MeltaVanSDK-Adapter: Failed to resolve full class name for adapter: com.example.NoSuchAdapter"))
        loadNative("unit-native")
        val load = SdkTestHost.awaitRequest("the load request") { it.path == "/v3/mobile/load" }.json()
        // Only the token of "quick" appears, keyed by its config key. The failing adapter's
        // fallback token and the late token of the slow adapter are both absent.
        assertEquals("""{"quick":"quick-token"}""", load["biddingTokens"].toString())
    }

    /** An app's adapter: initialises as its initParams say and gives their token at once. */
    class QuickAdapter : MediationAdapter<Any> {
        /**
         * Set by initialize and read by getToken. It is null when params had no token, as for the
         * "failing" entry.
         */
        private var token: String? = null
        override val adapterName = "quick"

        override fun initialize(context: Context, params: Map<String, Any?>, onComplete: (Boolean, String?) -> Unit) {
            // The cast allows a missing key (null), but any non-string value would throw here.
            token = params["token"] as String?
            initCalls.add(params)
            // Each call is recorded before the outcome is reported, so the failing instance is
            // counted too. A fail of true reports failure with "refused".
            if (params["fail"] == true) onComplete(false, "refused") else onComplete(true, null)
        }

        /**
         * Falls back to "failing-token" when initialize stored none, so that token would show in
         * the load request if the failed adapter were asked.
         */
        override suspend fun getToken(context: Context, params: Map<String, Any>): String? = token ?: "failing-token"

        override fun loadNativeAdFromPayload(context: Context, payload: String): AdPayloadResult<Any> =
            throw UnsupportedOperationException()

        override fun destroy() {}

        companion object {
            /**
             * A thread-safe list, because the test reads what initialize wrote.
             */
            val initCalls = java.util.concurrent.CopyOnWriteArrayList<Map<String, Any?>>()
        }
    }

    /** An app's adapter whose token comes after the config's timeout. */
    class SlowAdapter : MediationAdapter<Any> {
        override val adapterName = "slow"

        override fun initialize(context: Context, params: Map<String, Any?>, onComplete: (Boolean, String?) -> Unit) {
            initialized = true
            onComplete(true, null)
        }

        override suspend fun getToken(context: Context, params: Map<String, Any>): String {
            // delay suspends for 1 s, longer than the 300 ms timeout the test configures, so this
            // token should never be used.
            delay(1_000)
            return "slow-token"
        }

        override fun loadNativeAdFromPayload(context: Context, payload: String): AdPayloadResult<Any> =
            throw UnsupportedOperationException()

        override fun destroy() {}

        companion object {
            /**
             * Volatile, so that the test thread sees the write made in initialize.
             */
            @Volatile var initialized = false
        }
    }

    /**
     * Starts a native load and ignores its outcome; the callers only read the request it sends.
     */
    private fun loadNative(unit: String) {
        VelocityNativeAd(VelocityNativeAdRequest.Builder(unit).build()).load(object : VelocityNativeAdListener {
            override fun onAdLoaded(nativeAd: VelocityNativeAd) {}
            override fun onAdFailedToLoad(nativeAd: VelocityNativeAd, error: MeltaVanError) {}
        })
    }

    /**
     * Parses a recorded request body as a JSON object.
     */
    private fun io.meltavan.stub.AdServer.Received.json(): JsonObject = JsonParser.parseString(body).asJsonObject

    /**
     * Checks the user id and plugin and mediation names, then the three privacy flags together, so
     * a mismatch shows all three.
     */
    private fun assertSettings(request: JsonObject, userId: String, plugin: String, mediation: String,
                               consent: Boolean?, doNotSell: Boolean?, childDirected: Boolean?) {
        assertEquals(userId, request["publisherUserId"].asString)
        val mobile = request["metadata"].asJsonObject["mobileMetadata"].asJsonObject
        assertEquals(plugin, mobile["pluginType"].asString)
        assertEquals(mediation, mobile["mediationName"].asString)
        // deviceToken is a string of JSON, so it is parsed a second time.
        val token = JsonParser.parseString(mobile["deviceToken"].asString).asJsonObject
        assertEquals(listOf(consent, doNotSell, childDirected),
            listOf("consent", "do_not_sell", "is_child_directed").map { token[it]?.takeUnless { v -> v.isJsonNull }?.asBoolean })
    }
}
