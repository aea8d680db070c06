/*
 * Builds an array once at class load that turns each AdState ordinal into a fixed case number from
 * 1 to 7.
 */
package io.meltavan.sdk.fullscreen;

/** Ordinal-to-case map for switches over AdState. */
public abstract class AdLifecycleSwitchMap {
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$AdState;

    static {
        // The size comes from values() at run time, so every ordinal indexes in bounds. Each store
        // has its own try, so a missing constant stays 0 instead of failing class initialization.
        int[] is = new int[AdStateMachine.AdState.values().length];
        try {
            is[AdStateMachine.AdState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.IDLE_EXPIRED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.LOADING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.PRESENTING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.SPENT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.DESTROYED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // The numbers follow this listing, so READY is 7 whatever its ordinal.
            is[AdStateMachine.AdState.READY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$AdState = is;
    }
}
