/*
 * Maps Gson JsonToken ordinals to case numbers for switching on tokens: NULL maps to 1,
 * BEGIN_ARRAY to 2, and every other token to 0.
 */
package unnamed;

import com.google.gson.stream.JsonToken;

public abstract class JsonTokenSwitchMap2 {
    public static final int[] $SwitchMap$com$google$gson$stream$JsonToken;

    static {
        int[] map = new int[JsonToken.values().length];
        // If the constant is absent at runtime, NoSuchFieldError is swallowed and its entry stays
        // 0.
        try {
            map[JsonToken.NULL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            map[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$google$gson$stream$JsonToken = map;
    }
}
