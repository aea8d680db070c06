package com.ralriren.start;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;


import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.ralriren.agesignals.AgeSignalsHelper;
import com.unity3d.player.UnityPlayer;

import net.soltalin.sdk.adapter.max.MaxHost;
import net.soltalin.stub.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.ConfigFetcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (the Android host): the application is created from the manifest as
 * Android creates it, then each host drives its part. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[app] started " + app.getClass().getName());
        unity();
        soltalin();
        MeltaVanInitPart.run(app);
        MeltaVanFullscreenPart.run();
        MeltaVanBannerPart.run();
        MeltaVanNativePart.run();
        MeltaVanAgentPart.run();
        MeltaVanMaxPart.run();
    }

    /** Unity's part: the game asks for the player's age signals and receives the answer as Unity messages. */
    private void unity() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AgeSignalsHelper.requestAgeSignals();
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        UnityPlayer.currentActivity = null;
        AgeSignalsHelper.requestAgeSignals();
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("[unity] " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
        }
    }

    /**
     * MAX's part for the SoltaLin adapter: MAX creates it by class name and drives each format through it, with
     * placements of the config stand-in (one it doesn't know, one whose Google unit gets no fill). Prints each call
     * MAX makes, and under it each callback MAX received.
     */
    private void soltalin() throws Exception {
        try (ConfigServer config = new ConfigServer()) {
            System.setProperty(ConfigFetcher.CONFIG_API_URL_PROPERTY, config.url());
            MaxHost max = new MaxHost();
            System.out.println("[max] created " + MaxHost.ADAPTER_CLASS + ": adapter " + max.adapter.getAdapterVersion()
                    + ", Google Mobile Ads " + max.adapter.getSdkVersion());
            step(max, "initialize()", max::initialize, "onCompletion");
            step(max, "loadAdViewAd(msm3_banner, BANNER)", () -> max.loadAdView("msm3_banner", MaxAdFormat.BANNER), "onAdViewAdLoaded");
            step(max, "(the banner goes on screen; the user clicks it)", () -> {
                max.showAdView();
                max.await("onAdViewAdDisplayed");
                max.adView.performClick();
            }, "onAdViewAdCollapsed");
            step(max, "loadAdViewAd(msm3_mrec, MREC)", () -> max.loadAdView("msm3_mrec", MaxAdFormat.MREC), "onAdViewAdLoaded");
            step(max, "loadAdViewAd(msm3_unknown, BANNER)", () -> max.loadAdView("msm3_unknown", MaxAdFormat.BANNER), "onAdViewAdLoadFailed");
            step(max, "loadInterstitialAd(msm3_interstitial)", () -> max.loadInterstitial("msm3_interstitial"), "onInterstitialAdLoaded");
            step(max, "showInterstitialAd(msm3_interstitial) (the user clicks it, then closes it)", () -> {
                max.showInterstitial("msm3_interstitial");
                max.clickFullScreenAd();
                max.closeFullScreenAd();
            }, "onInterstitialAdHidden");
            step(max, "showInterstitialAd(msm3_interstitial) again", () -> max.showInterstitial("msm3_interstitial"), "onInterstitialAdDisplayFailed");
            step(max, "loadRewardedAd(msm3_rewarded)", () -> max.loadRewarded("msm3_rewarded"), "onRewardedAdLoaded");
            step(max, "showRewardedAd(msm3_rewarded) (the user watches it, then closes it)", () -> {
                max.showRewarded("msm3_rewarded");
                max.closeFullScreenAd();
            }, "onRewardedAdHidden");
            step(max, "loadRewardedAd(msm3_unfilled)", () -> max.loadRewarded("msm3_unfilled"), "onRewardedAdLoadFailed");
            step(max, "loadNativeAd(msm3_native)", () -> max.loadNative("msm3_native"), "onNativeAdLoaded");
            step(max, "(MAX renders the native ad on screen; the user clicks its button)", () -> {
                MaxNativeAdView view = max.showNativeAd();
                max.await("onNativeAdDisplayed");
                view.getCallToActionButton().performClick();
            }, "onNativeAdClicked");
        } finally {
            System.clearProperty(ConfigFetcher.CONFIG_API_URL_PROPERTY);
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    private int printed;

    /** MAX makes a call, waits for the callback named {@code until}, and prints what it received meanwhile. */
    private void step(MaxHost max, String call, Action action, String until) throws Exception {
        System.out.println("[max] " + call);
        action.run();
        max.await(until);
        while (printed < max.callbacks.size()) {
            System.out.println("[max]   " + max.callbacks.get(printed++));
        }
    }
}
