package io.meltavan.sdk.fullscreen;

/** Ordinal-to-case map for switches over OpenMode. */
public abstract class OpenModeSwitchMap {
    /**
     * Indexed by OpenMode ordinal: EXTERNAL 1, CANCEL 2, IN_PLACE 3; a constant missing at run
     * time stays 0.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$OpenMode;

    static {
        int[] is = new int[NavigationClickPolicy.OpenMode.values().length];
        try {
            is[NavigationClickPolicy.OpenMode.EXTERNAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.OpenMode.CANCEL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[NavigationClickPolicy.OpenMode.IN_PLACE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$NavigationClickPolicy$OpenMode = is;
    }
}
