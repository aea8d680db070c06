/*
 * Holds one shared instance, created when the class first loads, and no other state.
 */
package unnamed;

import kotlin.collections.MapsKt;

public final class EmptyMapHolder
{
    public static final EmptyMapHolder instance;
    
    static {
        instance = new EmptyMapHolder();
        MapsKt.emptyMap();
    }
    
    private EmptyMapHolder() {
    }
}
