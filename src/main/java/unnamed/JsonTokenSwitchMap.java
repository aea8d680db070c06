/*
 * Maps Gson JsonToken ordinals to case numbers for switch code: NULL 1, STRING 2, BEGIN_ARRAY 3.
 * Every other token kind, such as NUMBER or BEGIN_OBJECT, reads 0.
 */
package unnamed;

import com.google.gson.stream.JsonToken;

public abstract class JsonTokenSwitchMap
{
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;
    
    static {
        // Sized from JsonToken.values(), so any token's ordinal is a valid index.
        final int[] mappings = new int[JsonToken.values().length];
        try {
            mappings[JsonToken.NULL.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[JsonToken.STRING.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[JsonToken.BEGIN_ARRAY.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$com$google$gson$stream$JsonToken = mappings;
    }
}
