/*
 * Maps NavigationAction ordinals to case numbers for switch code: ALLOW 1, BLOCK 2,
 * OPEN_EXTERNALLY 3. Other constants stay 0, and a listed constant missing at run time is skipped
 * by the NoSuchFieldError catch.
 */
package unnamed;

public abstract class NavigationActionSwitchMap
{
    public static final int[] $SwitchMap$unnamed$NavigationAction;
    
    static {
        final int[] mappings = new int[NavigationAction.values().length];
        try {
            mappings[NavigationAction.ALLOW.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[NavigationAction.BLOCK.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[NavigationAction.OPEN_EXTERNALLY.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$unnamed$NavigationAction = mappings;
    }
}
