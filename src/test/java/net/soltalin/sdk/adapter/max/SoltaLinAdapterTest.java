package net.soltalin.sdk.adapter.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import config.ConfigFetcher;

import net.soltalin.stub.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The adapter as MAX drives it, with the config service and Google Mobile Ads stood in for. */
@RunWith(RobolectricTestRunner.class)
public class SoltaLinAdapterTest {

    private ConfigServer config;
    private MaxHost max;

    @Before
    public void start() throws Exception {
        config = new ConfigServer();
        // The server's URL goes into the ConfigFetcher property before MaxHost is built, and stop
        // clears it so it does not carry over into later tests.
        System.setProperty(ConfigFetcher.CONFIG_API_URL_PROPERTY, config.url());
        max = new MaxHost();
    }

    @After
    public void stop() {
        System.clearProperty(ConfigFetcher.CONFIG_API_URL_PROPERTY);
        config.close();
    }

    @Test
    public void initializesGoogleMobileAdsThenReportsSuccess() throws Exception {
        max.initialize();

        assertEquals("onCompletion(INITIALIZED_SUCCESS)", max.await("onCompletion"));
        assertEquals("1.0.1", max.adapter.getAdapterVersion());
        assertEquals("25.5.0", max.adapter.getSdkVersion());
    }

    @Test
    public void bannerAndMrecLoadAtTheirSizesAndReportTheirEvents() throws Exception {
        max.loadAdView("msm3_mrec", MaxAdFormat.MREC);
        max.await("onAdViewAdLoaded");
        assertSame(AdSize.MEDIUM_RECTANGLE, ((AdView) max.adView).getAdSize());

        max.loadAdView("msm3_banner", MaxAdFormat.BANNER);
        max.await("onAdViewAdLoaded");
        max.showAdView();
        max.await("onAdViewAdDisplayed");
        max.adView.performClick();
        max.await("onAdViewAdCollapsed");

        assertEquals(List.of("onAdViewAdLoaded(AdView ca-app-pub-0000000000000000/1000000002 300x250)",
                "onAdViewAdLoaded(AdView ca-app-pub-0000000000000000/1000000001 320x50)",
                "onAdViewAdDisplayed()", "onAdViewAdClicked()", "onAdViewAdExpanded()", "onAdViewAdCollapsed()"),
                max.callbacks);
    }

    @Test
    public void interstitialLoadsThenShows() throws Exception {
        max.loadInterstitial("msm3_interstitial");
        max.await("onInterstitialAdLoaded");
        max.showInterstitial("msm3_interstitial");
        max.clickFullScreenAd();
        max.closeFullScreenAd();
        max.await("onInterstitialAdHidden");

        assertEquals(List.of("onInterstitialAdLoaded()", "onInterstitialAdDisplayed()", "onInterstitialAdClicked()",
                "onInterstitialAdHidden()"), max.callbacks);
    }

    @Test
    public void rewardedShowRewardsTheUser() throws Exception {
        max.loadRewarded("msm3_rewarded");
        max.await("onRewardedAdLoaded");
        max.showRewarded("msm3_rewarded");
        max.clickFullScreenAd();
        max.closeFullScreenAd();
        max.await("onRewardedAdHidden");

        assertEquals(List.of("onRewardedAdLoaded()", "onRewardedAdDisplayed()", "onRewardedAdClicked()",
                "onUserRewarded(10 coins)", "onRewardedAdHidden()"), max.callbacks);
    }

    @Test
    public void placementsLoadedTogetherEachShowTheirOwnAd() throws Exception {
        // Both formats of both placements are loaded before any is shown, so each show must find
        // the ad of its own placement and format; a missing ad would appear as DisplayFailed, as
        // in showWithoutAnAdReportsADisplayFailure.
        List<String> placements = List.of("msm3_interstitial", "msm3_rewarded");
        for (String placement : placements) {
            max.loadInterstitial(placement);
            max.await("onInterstitialAdLoaded");
            max.loadRewarded(placement);
            max.await("onRewardedAdLoaded");
        }
        for (String placement : placements) {
            max.showInterstitial(placement);
            max.closeFullScreenAd();
            max.await("onInterstitialAdHidden");
            max.showRewarded(placement);
            max.closeFullScreenAd();
            max.await("onRewardedAdHidden");
        }
        assertFalse(max.callbacks.toString(), max.callbacks.stream().anyMatch(c -> c.contains("DisplayFailed")));
    }

    @Test
    public void nativeAdMovesMaxViewsIntoGoogleViewAndReportsImpressionAndClick() throws Exception {
        max.loadNative("msm3_native");
        max.await("onNativeAdLoaded");
        MaxNativeAdView view = max.showNativeAd();
        max.await("onNativeAdDisplayed");
        view.getCallToActionButton().performClick();

        // MAX's main view must sit inside Google's NativeAdView, which in turn sits in the
        // MaxNativeAdView, with MAX's title and call-to-action views set as Google's asset views.
        NativeAdView google = (NativeAdView) view.getMainView().getParent();
        assertSame(view, google.getParent());
        assertSame(view.getTitleTextView(), google.getHeadlineView());
        assertSame(view.getCallToActionButton(), google.getCallToActionView());
        assertEquals(List.of("onNativeAdLoaded(MaxNativeAd \"Ad of ca-app-pub-0000000000000000/1000000005\")",
                "onNativeAdDisplayed()", "onNativeAdClicked()"), max.callbacks);
    }

    @Test
    public void debugSwitchesTheAdapterLogging() throws Exception {
        SoltaLinAdapter.setDebug(true);
        max.initialize();
        max.await("onCompletion");
        assertTrue(SoltaLinAdapter.isDebugEnabled());
        assertFalse(ShadowLog.getLogsForTag(SoltaLinAdapter.TAG).isEmpty());

        SoltaLinAdapter.setDebug(false);
        // Clearing the log after debug is switched off leaves only what the second initialisation
        // writes; setDebug is static, so the test ends with it off.
        ShadowLog.clear();
        max.initialize();
        max.await("onCompletion");
        assertTrue(ShadowLog.getLogsForTag(SoltaLinAdapter.TAG).isEmpty());
    }

    @Test
    public void placementWithoutConfigFailsWith101() throws Exception {
        max.loadAdView("msm3_unknown", MaxAdFormat.BANNER);

        assertEquals("onAdViewAdLoadFailed(101 Failed to fetch config for adunit: msm3_unknown)",
                max.await("onAdViewAdLoadFailed"));
    }

    @Test
    public void unfilledGoogleUnitFailsWith102() throws Exception {
        max.loadInterstitial("msm3_unfilled");

        // "No fill." is what StandInAds gives, under Google's code 3, to units ending in /nofill;
        // MAX receives it under code 102.
        assertEquals("onInterstitialAdLoadFailed(102 No fill.)", max.await("onInterstitialAdLoadFailed"));
    }

    @Test
    public void showWithoutAnAdReportsADisplayFailure() throws Exception {
        max.showInterstitial("msm3_interstitial");
        max.showRewarded("msm3_rewarded");

        // No await comes before this check, so both failures must already be recorded when the
        // show calls return.
        assertEquals(List.of("onInterstitialAdDisplayFailed(102 No ad available or activity is null)",
                "onRewardedAdDisplayFailed(102 No ad available or activity is null)"), max.callbacks);
    }
}
