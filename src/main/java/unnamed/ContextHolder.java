/*
 * Holds one shared instance; the private constructor blocks any others.
 */
package unnamed;

public final class ContextHolder
{
    public static final ContextHolder instance;
    
    static {
        instance = new ContextHolder();
    }
    
    private ContextHolder() {
    }
}
