/*
 * A test builds MaxHost, then calls initialize or a load method, and await() blocks on the named
 * callback before it shows, clicks or closes the ad. Every listener interface is backed by one
 * proxy, which records each call as text in callbacks. That proxy also keeps the latest View and
 * MaxNativeAd arguments in adView and nativeAd for showAdView and showNativeAd. parameters()
 * builds a proxy that answers only the placement id.
 */
package net.soltalin.sdk.adapter.max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays AppLovin MAX's part for the SoltaLin adapter under Robolectric: creates the adapter by class name with an
 * AppLovinSdk, calls it with placements, keeps every callback its listeners receive (as text), and puts what it is
 * given on screen as MAX would. It also plays the user, who clicks and closes ads.
 */
public final class MaxHost {

    /**
     * Loaded by name through its AppLovinSdk constructor; if the class or constructor is missing,
     * the MaxHost constructor throws ReflectiveOperationException.
     */
    public static final String ADAPTER_CLASS = "net.soltalin.sdk.adapter.max.SoltaLinAdapter";

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final MaxAdapter adapter;
    /** Every callback MAX received, in order, e.g. "onAdViewAdLoadFailed(101 Failed to fetch …)". */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * volatile, like the CopyOnWriteArrayList, so that values written by listener calls on any
     * thread are seen by the test thread that reads them.
     */
    public volatile View adView;
    public volatile MaxNativeAd nativeAd;
    /**
     * The index just past the last callback await matched. Scanning from here means two calls with
     * the same name, such as two onAdLoaded, are each matched once, in order.
     */
    private int awaited;

    private final Object listener = Proxy.newProxyInstance(MaxHost.class.getClassLoader(), new Class<?>[] {
            MaxAdapter.OnCompletionListener.class, MaxAdViewAdapterListener.class, MaxInterstitialAdapterListener.class,
            MaxRewardedAdapterListener.class, MaxNativeAdAdapterListener.class}, (proxy, method, args) -> {
                // Object methods such as toString, equals and hashCode run on MaxHost itself and
                // are not recorded.
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                List<String> shown = new ArrayList<>();
                // A call with no arguments is recorded as "name()". Null arguments are left out of
                // the text.
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof View) adView = (View) arg;
                    if (arg instanceof MaxNativeAd) nativeAd = (MaxNativeAd) arg;
                    if (arg != null) shown.add(describe(arg));
                }
                callbacks.add(method.getName() + "(" + String.join(", ", shown) + ")");
                return null;
            });

    public MaxHost() throws ReflectiveOperationException {
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity.getApplicationContext());
        adapter = (MaxAdapter) Class.forName(ADAPTER_CLASS).getConstructor(AppLovinSdk.class).newInstance(sdk);
    }

    public void initialize() {
        // The proxy implements both parameter interfaces, so this cast holds; with a null
        // placement it returns null for the placement id.
        adapter.initialize((MaxAdapterInitializationParameters) parameters(null), activity, (MaxAdapter.OnCompletionListener) listener);
    }

    public void loadAdView(String placement, MaxAdFormat format) {
        ((MaxAdViewAdapter) adapter).loadAdViewAd(parameters(placement), format, activity, (MaxAdViewAdapterListener) listener);
    }

    public void loadInterstitial(String placement) {
        ((MaxInterstitialAdapter) adapter).loadInterstitialAd(parameters(placement), activity, (MaxInterstitialAdapterListener) listener);
    }

    public void showInterstitial(String placement) {
        ((MaxInterstitialAdapter) adapter).showInterstitialAd(parameters(placement), activity, (MaxInterstitialAdapterListener) listener);
    }

    public void loadRewarded(String placement) {
        ((MaxRewardedAdapter) adapter).loadRewardedAd(parameters(placement), activity, (MaxRewardedAdapterListener) listener);
    }

    public void showRewarded(String placement) {
        ((MaxRewardedAdapter) adapter).showRewardedAd(parameters(placement), activity, (MaxRewardedAdapterListener) listener);
    }

    public void loadNative(String placement) {
        ((MaxNativeAdAdapter) adapter).loadNativeAd(parameters(placement), activity, (MaxNativeAdAdapterListener) listener);
    }

    /** Puts the loaded ad view on screen, as MAX does in its MaxAdView. */
    public void showAdView() {
        activity.setContentView(adView);
    }

    /** Renders the loaded native ad in MAX's medium template, lets the ad prepare it, and puts it on screen. */
    public MaxNativeAdView showNativeAd() {
        MaxNativeAdView view = new MaxNativeAdView(MaxNativeAdView.MEDIUM_TEMPLATE_1, activity);
        view.renderCustomNativeAdView(nativeAd);
        // The ad must accept the template's clickable views, or the show fails here.
        if (!nativeAd.prepareForInteraction(view.getClickableViews(), view)) throw new IllegalStateException("not prepared");
        activity.setContentView(view);
        return view;
    }

    /** The user clicks the full-screen ad on show. */
    public void clickFullScreenAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** The user closes the full-screen ad on show (back). */
    public void closeFullScreenAd() {
        ShadowDialog.getLatestDialog().onBackPressed();
    }

    /** Runs the main looper until a callback named {@code name} arrives after the last one awaited (at most 10 s). */
    public String await(String name) throws InterruptedException {
        // 1000 passes with a 10 ms sleep each cap the wait at about 10 s, not counting the time
        // the looper spends idling.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = awaited; j < callbacks.size(); j++) {
                // Matching name + "(" keeps a shorter name from matching a longer one: "onAdLoad"
                // does not match "onAdLoaded(".
                if (callbacks.get(j).startsWith(name + "(")) {
                    awaited = j + 1;
                    return callbacks.get(j);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("MAX did not receive " + name + "; it received " + callbacks);
    }

    private static String describe(Object arg) {
        if (arg instanceof AdView) {
            AdView v = (AdView) arg;
            // Gives the unit id and size, for example "AdView <unit> 320x50".
            return "AdView " + v.getAdUnitId() + " " + v.getAdSize().getWidth() + "x" + v.getAdSize().getHeight();
        }
        if (arg instanceof MaxAdapterError) return ((MaxAdapterError) arg).getCode() + " " + ((MaxAdapterError) arg).getMessage();
        if (arg instanceof MaxReward) return ((MaxReward) arg).getAmount() + " " + ((MaxReward) arg).getLabel();
        if (arg instanceof MaxNativeAd) return "MaxNativeAd \"" + ((MaxNativeAd) arg).getTitle() + "\"";
        return String.valueOf(arg);
    }

    private static MaxAdapterResponseParameters parameters(String placement) {
        return (MaxAdapterResponseParameters) Proxy.newProxyInstance(MaxHost.class.getClassLoader(),
                new Class<?>[] {MaxAdapterResponseParameters.class, MaxAdapterInitializationParameters.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getThirdPartyAdPlacementId")) return placement;
                    Class<?> type = method.getReturnType();
                    // Every other getter gets false if it returns boolean, 0 if it returns long,
                    // and null otherwise.
                    return type == boolean.class ? false : type == long.class ? 0L : null;
                });
    }
}
