package io.meltavan.sdk.fullscreen;

/** Second ordinal-to-case map for switches over WindowTarget. */
public abstract class WindowTargetAltSwitchMap {
    /**
     * Numbers differ from WindowTargetSwitchMap (MAIN 1, NEW_WINDOW 2, SUB 3), so each array
     * serves only its own switch.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$AdWebViewClient$WindowTarget;

    static {
        int[] is = new int[NavigationClickPolicy.Frame.values().length];
        try {
            is[NavigationClickPolicy.Frame.MAIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.Frame.NEW_WINDOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.Frame.SUB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$AdWebViewClient$WindowTarget = is;
    }
}
