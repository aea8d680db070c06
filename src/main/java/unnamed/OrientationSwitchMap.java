/*
 * Filled once at class load so that switch statements over Orientation can look up a case number
 * by ordinal.
 */
package unnamed;

/**
 * Maps Orientation ordinals: Portrait 1, Landscape 2, Any 3. Unlisted constants keep 0.
 */
public abstract class OrientationSwitchMap
{
    public static final int[] $SwitchMap$unnamed$Orientation;
    
    static {
        // Sized by the enum's constant count at run time. Each store is guarded, so a constant
        // absent at run time leaves 0 instead of failing initialization.
        final int[] mappings = new int[Orientation.values().length];
        try {
            mappings[Orientation.Portrait.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[Orientation.Landscape.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[Orientation.Any.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$unnamed$Orientation = mappings;
    }
}
