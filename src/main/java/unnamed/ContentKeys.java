/*
 * Exposes a fixed set of content keys, containing only body_text, built once when the class loads.
 */
package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class ContentKeys
{
    public static final ContentKeys instance;
    public static final Set<String> bodyTextKeys;
    
    static {
        instance = new ContentKeys();
        bodyTextKeys = SetsKt.setOf("body_text");
    }
    
    private ContentKeys() {
    }
}
