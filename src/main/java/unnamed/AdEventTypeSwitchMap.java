/*
 * Fills two lookup arrays once, during class initialization, turning AdFormat and EventType
 * ordinals into dense case numbers starting at 1. Each store is wrapped on its own, so a constant
 * missing at run time leaves 0 in its slot while the remaining entries are still written. Each
 * field is assigned only after its array is fully filled.
 */
package unnamed;

/** Ordinal-to-case maps for switches over AdFormat and EventType. */
public abstract class AdEventTypeSwitchMap {
    /**
     * Holds NativeAd 1, Interstitial 2, RewardedVideo 3 and Banner 4. Any other AdFormat constant
     * reads 0, which matches none of these cases.
     */
    public static final int[] $SwitchMap$unnamed$AdFormat;
    /**
     * Indexed by EventType ordinal, holding case numbers 1 to 45 in the order listed below
     * rather than in ordinal order.
     */
    public static final int[] $SwitchMap$unnamed$AdEventType;

    static {
        // The array is sized by AdFormat.values() at run time, so each ordinal indexes in bounds
        // even when AdFormat gains constants.
        int[] is = new int[AdFormat.values().length];
        try {
            is[AdFormat.NativeAd.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdFormat.Interstitial.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdFormat.RewardedVideo.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdFormat.Banner.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$AdFormat = is;
        // The array is sized by EventType.values(), though the field it fills carries the
        // AdEventType name. An EventType constant not listed below reads 0.
        int[] is1 = new int[EventType.values().length];
        try {
            // For example, LoadCallbackFailed stores 3 at its own ordinal, so reading the array at
            // that ordinal yields 3 whatever position the constant holds in EventType.
            is1[EventType.LoadApi.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.LoadCallbackSuccess.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.LoadCallbackFailed.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.IsReadyApiTrue.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.IsReadyApiFalse.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.ShowApi.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.DestroyApi.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // The case numbers are literals, so they must stay distinct. Two events given the same
            // number would become indistinguishable to a switch reading this array.
            is1[EventType.TokenCollectionStarted.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.TokenCollectionSuccess.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.TokenCollectionFailed.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkTokenRequest.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkTokenSuccess.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkTokenFailed.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            // Auction outcomes occupy 14 to 17, with AuctionNoFill kept apart from AuctionFailed
            // as 17 versus 16.
            is1[EventType.AuctionRequest.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.AuctionSuccess.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.AuctionFailed.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.AuctionNoFill.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            // Network load outcomes mirror the auction group at 18 to 21: request, success,
            // failure, no fill.
            is1[EventType.NetworkLoadRequest.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkLoadSuccess.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkLoadFailed.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.NetworkLoadNoFill.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            // ViewCreated and the two interaction registrations take 22 to 24, ahead of Shown at
            // 25.
            is1[EventType.ViewCreated.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.RegisterForInteraction.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.UnregisterForInteraction.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.Shown.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.ShowFailed.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.Impression.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            // SkipPressed through RewardEarned run consecutively from 28 to 34.
            is1[EventType.SkipPressed.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.EndCardShown.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.Clicked.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.InfoPressed.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.Dismissed.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.VideoComplete.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.RewardEarned.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            // Entries 35 to 44 cover ClickTrackingFailed through LoadSizeTemplateMismatch. Refresh
            // comes last at 45, the highest value any slot can hold.
            is1[EventType.ClickTrackingFailed.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.EmergencyCloseShown.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.RenditionCacheMiss.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.VideoStalled.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.SponsoredAgentLoadTiming.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.BlankFrame.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.PlayerRendererLost.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.PlayerLostAfterImpression.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.AdViewConfigurationTemplateMismatch.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.LoadSizeTemplateMismatch.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            is1[EventType.Refresh.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        // The field is written once, after every store, and readers only obtain it once class
        // initialization completes.
        $SwitchMap$unnamed$AdEventType = is1;
    }
}
