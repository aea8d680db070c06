/*
 * Builds two case-number arrays at class load, one sized by AdState and one by RejectReason, each
 * filled by ordinal.
 */
package io.meltavan.sdk.fullscreen;

/** Ordinal-to-case maps for switches over AdState and RejectReason. */
public abstract class AdStateSwitchMap {
    /**
     * Only LOADING 1, DESTROYED 2 and SPENT 3 are set. Every other state, such as IDLE or READY,
     * reads 0, which matches none of these numbers.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$AdState;
    /**
     * Indexed by RejectReason ordinal: NOT_READY 1 through DESTROYED 5 in listed order; unlisted
     * constants read 0.
     */
    public static final int[] $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$RejectReason;

    static {
        // The array length comes from values() at run time, so each ordinal indexes in bounds even
        // if the enum gains constants.
        int[] is = new int[AdStateMachine.AdState.values().length];
        // A NoSuchFieldError for a constant absent at run time is swallowed, so the remaining
        // entries are still filled.
        try {
            is[AdStateMachine.AdState.LOADING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.DESTROYED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[AdStateMachine.AdState.SPENT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$AdState = is;
        int[] is1 = new int[AdStateMachine.RejectReason.values().length];
        try {
            is1[AdStateMachine.RejectReason.NOT_READY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdStateMachine.RejectReason.EXPIRED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdStateMachine.RejectReason.ALREADY_PRESENTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdStateMachine.RejectReason.SPENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AdStateMachine.RejectReason.DESTROYED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$meltavan$sdk$fullscreen$AdStateMachine$RejectReason = is1;
    }
}
