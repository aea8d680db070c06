/*
 * Runs MeltaVan.initSDK against the local AdServer through SdkTestHost. initSdk returns a callback
 * record with success or the error, and whether the callback ran on the main thread. Failures come
 * from pointing the gateway system property at a closed port, or from setting the server's init
 * status and body. Each failure must leave the SDK uninitialised and able to init again. A
 * CountDownLatch on the server holds an init answer back, to test overlapping calls.
 */
package io.meltavan.sdk

import com.google.gson.JsonParser
import io.meltavan.sdk.models.MeltaVanInitRequest
import io.meltavan.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.EventCode
import unnamed.RemoteConfig
import unnamed.SessionGenericParams
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch

/** initSDK against the stand-in server, and the failure codes init assigns. */
@RunWith(RobolectricTestRunner::class)
class MeltaVanInitTest {

    @After
    fun tearDown() = SdkTestHost.stop()

    @Test
    fun initPostsToTheServerAppliesTheReplyAndCallsBackOnTheMainThread() {
        val server = SdkTestHost.startServer()
        // A value in the server's config shows that the reply is applied: RemoteConfig holds it
        // after init.
        server.config["historyMaxLength"] = 3.0
        assertFalse(MeltaVan.isInitialized)

        val callback = SdkTestHost.initSdk()

        assertTrue(callback.success)
        assertTrue(callback.onMainThread)
        assertTrue(MeltaVan.isInitialized)
        assertEquals("0.13.0", MeltaVan.sdkVersion)
        val init = server.received.single { it.path == "/mobile/init" }
        assertEquals("POST", init.method)
        assertEquals(SdkTestHost.APP_KEY, JsonParser.parseString(init.body).asJsonObject["appKey"].asString)
        assertEquals(3.0, RemoteConfig.config["historyMaxLength"])
        assertEquals(mapOf("gp_source" to "stand-in"), SessionGenericParams.genericParams)
        // A blank app key, a single space, is refused when the request is built.
        assertThrows(IllegalArgumentException::class.java) { MeltaVanInitRequest.Builder(" ").build() }
    }

    @Test
    fun eachInitFailureArrivesWithItsCodeAndInitCanBeRetried() {
        val server = SdkTestHost.startServer()
        // Binding to port 0 takes a free loopback port, and use closes it at once, so connections
        // to it are refused. That gives the connection failure 1001.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("io.meltavan.sdk.GATEWAY_URL", "http://127.0.0.1:$closedPort")
        assertFailure(1001)
        // The gateway is pointed back at the server for the response-based failures.
        System.setProperty("io.meltavan.sdk.GATEWAY_URL", server.baseUrl())

        // Each case is an HTTP status, a body and the expected code: malformed JSON 1002, a JSON
        // null 1003, an empty body 1004, HTTP 500 1006.
        val cases = listOf(
            Triple(200, "{not json", 1002),
            Triple(200, "null", 1003),
            Triple(200, "", 1004),
            Triple(500, "oops", 1006),
        )
        for ((status, body, code) in cases) {
            server.initStatus = status
            server.initBody = body
            val error = assertFailure(code)
            // Only the HTTP failure's message is checked for its text, which quotes the status and
            // the body.
            if (code == 1006) assertEquals("INIT failed - HTTP 500 | Response: oops", error)
        }
        // Failure events are sent in the background, so the test waits for all five and then
        // compares sorted codes, because their arrival order is not fixed.
        SdkTestHost.idleUntil("the failure events") { SdkTestHost.events(EventCode.INIT_CALLBACK_FAILED).size == 5 }
        assertEquals(listOf(1001, 1002, 1003, 1004, 1006),
            SdkTestHost.events(EventCode.INIT_CALLBACK_FAILED).map { it["error_code"].asInt }.sorted())

        // After five failures, a normal reply still initialises the SDK, so no failure leaves init
        // stuck.
        server.initStatus = null
        assertTrue(SdkTestHost.initSdk().success)
        assertTrue(MeltaVan.isInitialized)
    }

    /**
     * Runs one init and requires failure with the given code, a callback on the main thread and
     * isInitialized still false. It returns the message so the caller can check its text.
     */
    private fun assertFailure(code: Int): String {
        val callback = SdkTestHost.initSdk()
        // A success here fails the test with the expected code in the message.
        val error = callback.error ?: throw AssertionError("init succeeded, expected $code")
        assertEquals(error.toString(), code, error.code)
        assertTrue(callback.onMainThread)
        assertFalse(MeltaVan.isInitialized)
        return error.message
    }

    @Test
    fun initWhileInProgressFailsAndInitOnceDoneSucceedsWithoutAnotherRequest() {
        val server: AdServer = SdkTestHost.startServer()
        val gate = CountDownLatch(1)
        // The latch holds the server's answer to /mobile/init, so the first init is still in
        // progress when the second starts.
        server.initGate = gate
        val first = SdkTestHost.InitCallback()
        // Called directly rather than through initSdk, which waits for its callback, because this
        // one must stay pending.
        MeltaVan.initSDK(RuntimeEnvironment.getApplication(), MeltaVanInitRequest.Builder("key").build(), first)

        val second = SdkTestHost.initSdk()
        // The overlapping call fails at once with 2002, and the first callback has not run yet.
        assertEquals(2002, second.error?.code)
        assertFalse(first.called)

        gate.countDown()
        SdkTestHost.idleUntil("the first init") { first.called }
        assertTrue(first.success)
        // A further init after success also succeeds without a new request: there is one
        // /mobile/init in all, and the first callback ran once.
        val third = SdkTestHost.initSdk()
        assertTrue(third.success)
        assertEquals(1, first.count)
        assertEquals(1, server.received.count { it.path == "/mobile/init" })
    }
}
