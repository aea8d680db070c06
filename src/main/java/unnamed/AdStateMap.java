/*
 * Filled once at class load so that switch statements over AdLifecycle.AdLifecycleState can look
 * up a case number by ordinal instead of using the ordinal itself.
 */
package unnamed;

/**
 * Maps each AdLifecycle.AdLifecycleState ordinal to a switch case number (LOADING 1 through RENDERING 4).
 * States not listed keep 0.
 */
public abstract class AdStateMap
{
    public static final int[] $SwitchMap$unnamed$AdLifecycle$AdLifecycleState;
    
    static {
        // Sized by the enum's constant count at run time, so every ordinal is a valid index,
        // including states that get no case number.
        final int[] mappings = new int[AdLifecycle.AdLifecycleState.values().length];
        // A NoSuchFieldError means the loaded enum lacks this constant. Catching it leaves the
        // slot at 0 and lets the remaining entries still be filled.
        try {
            mappings[AdLifecycle.AdLifecycleState.LOADING.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdLifecycle.AdLifecycleState.DESTROYED.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdLifecycle.AdLifecycleState.LOADED.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdLifecycle.AdLifecycleState.RENDERING.ordinal()] = 4;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$unnamed$AdLifecycle$AdLifecycleState = mappings;
    }
}
