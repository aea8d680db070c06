package io.meltavan.sdk.fullscreen;

/** Second ordinal-to-case map for switches over Frame. */
public abstract class FrameAltSwitchMap {
    /**
     * Numbers differ from FrameSwitchMap (MAIN 1, NEW_WINDOW 2, SUB 3), so each array
     * serves only its own switch.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$Frame;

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
        $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$Frame = is;
    }
}
