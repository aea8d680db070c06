/*
 * Tests the rewarded ad end to end under Robolectric. Each test starts the test host and its ad
 * server and resets the FullscreenDriver. It then loads an ad through loaded() and drives the
 * presenter through ready, shown, page messages, taps and close. Along the way it checks the
 * listener calls in order. The video test also waits for the media pre-cache request and checks
 * the tracker pings. The page test checks that the reward comes only after the full display time,
 * and only once.
 */
package io.meltavan.sdk.fullscreen

import io.meltavan.sdk.SdkTestHost
import io.meltavan.sdk.models.VelocityRewardedAd
import io.meltavan.sdk.models.VelocityRewardedAdRequest
import io.meltavan.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.EventCode

/** The rewarded ad: its video with trackers and end card, and the reward, granted once when earned. */
@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
    private lateinit var server: AdServer

    @Before fun setUp() {
        server = SdkTestHost.start()
        FullscreenDriver.reset()
    }

    @After fun tearDown() = SdkTestHost.stop()

    /**
     * Builds a rewarded ad for the unit, loads it with the driver's listener and blocks until that
     * listener has seen onAdLoaded, so callers get an ad that is ready to show.
     */
    private fun loaded(unit: String, d: FullscreenDriver) =
        VelocityRewardedAd(VelocityRewardedAdRequest.Builder(unit).build()).also { it.load(d.listener); d.await("onAdLoaded") }

    @Test fun videoPlaysItsTrackersAndRewardsAtItsEnd() {
        val d = FullscreenDriver()
        val ad = loaded("unit-video", d)
        // The media is fetched after the load, so the test waits for the .mp4 request here; the
        // later check that the first rendition is marked cached relies on it.
        SdkTestHost.awaitRequest("the media pre-cache") { it.path.endsWith(".mp4") }
        val intent = d.show { ad.show(it) }!!
        assertTrue(intent.getBooleanExtra(FullscreenAdPresenter.EXTRA_IS_REWARDED, false))
        d.ready()
        val video = d.creative()
        assertTrue(video.getJSONArray("renditions").getJSONObject(0).getBoolean("cached"))
        d.shown()
        for (name in listOf("videoStart", "firstQuartile", "midpoint", "thirdQuartile")) d.send(name)
        // All quartile messages are sent but not videoComplete, so no reward has been given yet:
        // the list stops at onAdImpression.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression"), d.calls)
        d.send("videoComplete")
        d.send("endCardShown")
        d.tap()
        d.clickThrough(video.getJSONObject("companion").getJSONObject("clickDestination").getString("url"), slot = "endCard")
        d.close()
        // onUserRewarded lands after videoComplete and before the end-card click, so the reward
        // follows the video's end, not the close.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onUserRewarded", "onAdClicked", "onAdDismissed"), d.calls)
        d.awaitPings("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "endcard-impression", "endcard-click")
        // Both events must carry the same request_id, which ties the reward to this request's
        // completed video.
        assertEquals(SdkTestHost.awaitEvent(EventCode.REWARDED_VIDEO_COMPLETE).get("request_id"), SdkTestHost.awaitEvent(EventCode.REWARDED_REWARD_EARNED).get("request_id"))
    }

    @Test fun rewardComesOnceAndOnlyWhenEarned() {
        // Closed before its display time ran out: no reward.
        val early = FullscreenDriver()
        val first = loaded("unit-html", early)
        early.show { first.show(it) }
        early.ready()
        early.shown()
        // One second is short of the display time, so the close that follows must not reward.
        SdkTestHost.idleFor(1_000)
        early.close()
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onAdDismissed"), early.calls)
        // Watched to the end: one reward, whatever the page sends after it and across a recreation.
        val d = FullscreenDriver()
        val ad = loaded("unit-html", d)
        d.show { ad.show(it) }
        d.ready()
        d.shown()
        // getDuration() is in seconds and idleFor takes milliseconds, so a 30 s duration idles
        // 30_000 ms.
        SdkTestHost.idleFor(d.presenter.getDuration() * 1_000)
        d.await("onUserRewarded")
        // A reward message sent after the SDK already rewarded, and another one after the
        // recreation and a fresh ready, must not add a second onUserRewarded.
        d.send("reward")
        d.screen!!.recreate()
        d.pageStarted()
        d.ready()
        d.shown()
        d.send("reward")
        d.close()
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdImpression", "onUserRewarded", "onAdDismissed"), d.calls)
    }
}
