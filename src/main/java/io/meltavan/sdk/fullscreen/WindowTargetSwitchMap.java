package io.meltavan.sdk.fullscreen;

/** Ordinal-to-case map for switches over WindowTarget. */
public abstract class WindowTargetSwitchMap {
    /**
     * Indexed by WindowTarget ordinal: NEW_WINDOW 1, MAIN 2, SUB 3; unmapped or missing constants
     * read 0.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$AdWebViewClient$WindowTarget;

    static {
        int[] is = new int[NavigationClickPolicy.Frame.values().length];
        try {
            is[NavigationClickPolicy.Frame.NEW_WINDOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.Frame.MAIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.Frame.SUB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$AdWebViewClient$WindowTarget = is;
    }
}
