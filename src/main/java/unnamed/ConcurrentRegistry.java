/*
 * Holds one process-wide, thread-safe map from string keys to arbitrary objects. The map is
 * created at class load and never replaced.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentRegistry
{
    public static final ConcurrentRegistry instance;
    public static final ConcurrentHashMap<String, Object> registry;
    
    static {
        instance = new ConcurrentRegistry();
        registry = new ConcurrentHashMap<>();
    }
    
    private ConcurrentRegistry() {
    }
}
