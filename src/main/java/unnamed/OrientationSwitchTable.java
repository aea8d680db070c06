/*
 * Builds the same ordinal table as OrientationSwitchMap (Portrait 1, Landscape 2, Any 3, any other
 * constant 0) for switches over Orientation.
 */
package unnamed;

public abstract class OrientationSwitchTable
{
    public static final int[] $SwitchMap$unnamed$Orientation;
    
    static {
        final int[] mappings = new int[Orientation.values().length];
        // An absent constant is caught and its slot left at 0.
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
