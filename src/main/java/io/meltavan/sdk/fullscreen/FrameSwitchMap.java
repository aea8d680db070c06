package io.meltavan.sdk.fullscreen;

/** Ordinal-to-case map for switches over Frame. */
public abstract class FrameSwitchMap {
    /**
     * Indexed by Frame ordinal: NEW_WINDOW 1, MAIN 2, SUB 3; unmapped or missing constants
     * read 0.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$Frame;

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
        $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$Frame = is;
    }
}
