package unnamed;

/** Ordinal-to-case maps for switches over AdFormat and AdEventType. */
public abstract class AdEventTypeSwitchMap {
    /**
     * Indexed by AdFormat ordinal: NativeAd 1, Interstitial 2, RewardedVideo 3, Banner 4. Any
     * other constant stays 0 and falls to a switch's default.
     */
    public static final int[] $SwitchMap$unnamed$AdFormat;
    /**
     * Indexed by AdEventType ordinal, holding case numbers 1 to 45 in the order listed below
     * rather than in ordinal order.
     */
    public static final int[] $SwitchMap$unnamed$AdEventType;

    static {
        // Sized from values() so every current ordinal is a valid index, even after constants are
        // added.
        int[] is = new int[AdFormat.values().length];
        try {
            // Each assignment sits in its own try, so a constant missing at run time raises
            // NoSuchFieldError for that entry alone, leaving its slot 0 while the rest still fill.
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
        // Built in a local array and assigned to the static field only once complete, so the field
        // never holds a partly filled map.
        int[] is1 = new int[AdEventType.values().length];
        try {
            // Case numbers must match the switch that reads this array; reordering these lines
            // changes which case each event reaches.
            is1[AdEventType.LoadApi.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.LoadCallbackSuccess.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.LoadCallbackFailed.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.IsReadyApiTrue.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.IsReadyApiFalse.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.ShowApi.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.DestroyApi.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.TokenCollectionStarted.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.TokenCollectionSuccess.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.TokenCollectionFailed.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkTokenRequest.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkTokenSuccess.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkTokenFailed.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.AuctionRequest.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.AuctionSuccess.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.AuctionFailed.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.AuctionNoFill.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkLoadRequest.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkLoadSuccess.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkLoadFailed.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.NetworkLoadNoFill.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.ViewCreated.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.RegisterForInteraction.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.UnregisterForInteraction.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.Shown.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.ShowFailed.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.Impression.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.SkipPressed.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.EndCardShown.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.Clicked.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.InfoPressed.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.Dismissed.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.VideoComplete.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.RewardEarned.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.ClickTrackingFailed.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.EmergencyCloseShown.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.RenditionCacheMiss.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.VideoStalled.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.SponsoredAgentLoadTiming.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.BlankFrame.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.PlayerRendererLost.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.PlayerLostAfterImpression.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.AdViewConfigurationTemplateMismatch.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdEventType.LoadSizeTemplateMismatch.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            // Refresh is case 45, the highest; a new constant needs its own entry here or it maps
            // to 0.
            is1[AdEventType.Refresh.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$AdEventType = is1;
    }
}
