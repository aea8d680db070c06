/*
 * Drives the SDK through SdkTestHost. Its start brings up the local server and runs init. Its
 * startServer and initSdk do those two steps separately, so a test can shape the server's replies
 * before init. Events are awaited by code and read as JSON objects from what the server collected.
 * server.received holds each request with its path, method and body. tearDown stops the host after
 * each test.
 */
package io.meltavan.sdk

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.ConcurrentRegistry
import unnamed.EventCode
import unnamed.PlayerBundleManager
import unnamed.RemoteConfig
import unnamed.VelocityLogger
import unnamed.VlcBidder
import java.io.File

/** The SDK's events and logging, and what init sets up besides applying the reply: saved config, bidder, player bundle. */
@RunWith(RobolectricTestRunner::class)
class MeltaVanCoreTest {

    @After
    fun tearDown() = SdkTestHost.stop()

    @Test
    fun initEventsArePostedToTheCollectorAsThePayloadBuilderShapesThem() {
        val server = SdkTestHost.start()

        val api = SdkTestHost.awaitEvent(EventCode.INIT_API)
        val success = SdkTestHost.awaitEvent(EventCode.INIT_CALLBACK_SUCCESS)
        // The session id is read from the body of the init request, so the events are checked
        // against the session that init actually sent rather than a fixed value.
        val sessionId = JsonParser.parseString(server.received.first { it.path == "/mobile/init" }.body).asJsonObject["sessionId"].asString
        for (event in listOf(api, success)) {
            assertEquals(SdkTestHost.APP_KEY, event["app_key"].asString)
            assertEquals(sessionId, event["session_id"].asString)
            assertEquals("android", event["platform"].asString)
            assertEquals("0.13.0", event["sdk_version"].asString)
            assertEquals(RuntimeEnvironment.getApplication().packageName, event["app_bundle_id"].asString)
        }
        // Only a lower bound is checked, since the duration depends on timing.
        assertTrue(success["duration"].asLong >= 0)
        assertEquals("POST", server.received.first { it.path == "/events" }.method)
    }

    @Test
    fun codedLogsReachLogcatAndBecomeEventsAndDebugModeAddsTheVerboseWriter() {
        SdkTestHost.start()
        // The third argument is a code: log and error carry it into warning and error events and
        // into logcat, while info takes none.
        VelocityLogger.log("Net", "slow answer", 87)
        VelocityLogger.error("Net", "no answer", 88)
        VelocityLogger.info("Net", "plain line")

        // The event message gets the tag as a prefix, for example "[MeltaVanSDK-Net] slow answer",
        // while the logcat line under that tag gets the code as a prefix instead.
        assertEquals("[MeltaVanSDK-Net] slow answer", SdkTestHost.awaitEvent(EventCode.SDK_LOG_WARNING).let {
            assertEquals(87, it["error_code"].asInt); it["error_message"].asString })
        assertEquals(88, SdkTestHost.awaitEvent(EventCode.SDK_LOG_ERROR)["error_code"].asInt)
        assertTrue(logged(Log.WARN, "[code: 87] slow answer"))
        assertTrue(logged(Log.ERROR, "[code: 88] no answer"))
        // Without debug mode, info lines are not written to logcat.
        assertFalse(logged(Log.INFO, "plain line"))

        // A new server with debugMode true in its config, and a second init, turns on the verbose
        // writer. The next server has no debugMode, and a further init turns it off again, so the
        // setting follows the latest reply.
        val server = SdkTestHost.startServer()
        server.config["debugMode"] = true
        SdkTestHost.initSdk()
        VelocityLogger.info("Net", "debug line")
        assertTrue(logged(Log.INFO, "debug line"))

        SdkTestHost.startServer()
        SdkTestHost.initSdk()
        VelocityLogger.info("Net", "quiet line")
        assertFalse(logged(Log.INFO, "quiet line"))
    }

    /**
     * Searches Robolectric's captured log for an entry with exactly this level and message under
     * the tag the SDK logs with.
     */
    private fun logged(level: Int, msg: String) =
        ShadowLog.getLogsForTag("MeltaVanSDK-Net").any { it.type == level && it.msg == msg }

    @Test
    fun initRestoresTheSavedConfigRegistersTheBidderReportsDeadShowsAndSweepsTheAgentCache() {
        val app = RuntimeEnvironment.getApplication()
        // The prefs file and key are written directly, as an earlier run would have saved a
        // config.
        val prefs = app.getSharedPreferences("velocity_sdk_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("velocity_remote_config", """{"restored":"yes"}""").commit()
        // A marker in noBackupFilesDir for a fullscreen show that started a minute ago in another
        // process. Init is expected to report it as a failed show and delete the file.
        val markers = File(app.noBackupFilesDir, "io.meltavan.sdk/pending_fullscreen_shows").apply { mkdirs() }
        File(markers, "earlier-process.json").writeText("""{"process_id":"earlier-process","pid":0,"sdk_version":"0.13.0",
            "show_epoch_ms":${System.currentTimeMillis() - 60_000},"format":"interstitial","ad_unit_id":"unit-lost",
            "network_name":"vlcBidder","surface_started":true}""")
        val server = SdkTestHost.startServer()
        // Even when init gets HTTP 500, the saved config is loaded into RemoteConfig.
        server.initStatus = 500
        SdkTestHost.initSdk()
        assertEquals("yes", RemoteConfig.config["restored"])

        // With initStatus null the server answers normally. The fresh reply's config then replaces
        // the saved one in prefs entirely, so the "restored" key is gone.
        server.initStatus = null
        server.config["fresh"] = "yes"
        assertTrue(SdkTestHost.initSdk().success)

        assertTrue(ConcurrentRegistry.registry["vlcBidder"] is VlcBidder)
        val lost = SdkTestHost.awaitEvent(EventCode.INTERSTITIAL_SHOW_FAILED)
        assertEquals(2016, lost["error_code"].asInt)
        assertEquals("unit-lost", lost["ad_unit_id"].asString)
        assertFalse(File(markers, "earlier-process.json").exists())
        assertEquals("""{"fresh":"yes"}""", prefs.getString("velocity_remote_config", null))
        // The cache sweep runs in the background, so the test idles until the sweep records its
        // timestamp key in prefs.
        SdkTestHost.idleUntil("the agent cache sweep") { prefs.contains("sponsored_agent_cache_swept_at_ms") }
    }

    @Test
    fun initDownloadsThePlayerBundleAndKeepsTheBundledPageWhenItsHashDiffers() {
        val server = SdkTestHost.startServer()
        server.playerHtml = "<!doctype html><title>stand-in player</title>"
        // With a hash declared for the player page, the download is expected to fail with a
        // message that mentions the hash, and no cached file is set.
        server.playerSha256 = "0".repeat(64)
        SdkTestHost.initSdk()
        val failed = SdkTestHost.awaitEvent(EventCode.AD_PLAYER_DOWNLOAD_FAILED)
        assertTrue(failed["extra_data"].asString, failed["extra_data"].asString.contains("hash"))
        assertNull(PlayerBundleManager.stateHolder.state.get().cachedPlayerFile)

        // With no declared hash and a reset SDK, init downloads again, and the cached file holds
        // exactly the HTML the server served.
        server.playerSha256 = null
        SdkTestHost.resetSdk()
        SdkTestHost.initSdk()
        SdkTestHost.awaitEvent(EventCode.AD_PLAYER_DOWNLOAD_SUCCESS)
        val file = PlayerBundleManager.stateHolder.state.get().cachedPlayerFile
        assertNotNull(file)
        assertEquals(server.playerHtml, file!!.readText())
        // One GET per init: the failed attempt and the successful one.
        assertEquals(2, server.received.count { it.method == "GET" && it.path == "/player/velocity_player.html" })
    }
}
