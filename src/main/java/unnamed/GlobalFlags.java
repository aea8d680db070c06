/*
 * Holds one process-wide flag, volatile so a write shows in other threads.
 */
package unnamed;

public final class GlobalFlags
{
    public static volatile boolean enabled;
    public static final GlobalFlags instance;
    
    static {
        instance = new GlobalFlags();
    }
    
    private GlobalFlags() {
    }
}
