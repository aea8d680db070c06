/*
 * Builds a table once, at class load, from ClearGate.ClearState ordinals to the case numbers that
 * switch code over clear states reads.
 */
package unnamed;

/**
 * Maps ClearGate.ClearState ordinals: CLEAN 1, CLEARING 2, DIRTY 3. Any state not listed keeps 0.
 */
public abstract class CacheStateSwitchMap
{
    public static final int[] $SwitchMap$unnamed$ClearGate$ClearState;
    
    static {
        // Sized from the enum at run time, so any ordinal is a valid index even for constants that
        // have no case number.
        final int[] mappings = new int[ClearGate.ClearState.values().length];
        // Catching NoSuchFieldError lets initialization finish when a listed constant is absent.
        try {
            mappings[ClearGate.ClearState.CLEAN.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[ClearGate.ClearState.CLEARING.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[ClearGate.ClearState.DIRTY.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$unnamed$ClearGate$ClearState = mappings;
    }
}
