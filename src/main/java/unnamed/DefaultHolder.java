/*
 * Exposes a single instance created at load; nothing else can construct one.
 */
package unnamed;

public final class DefaultHolder
{
    public static final DefaultHolder instance;
    
    static {
        instance = new DefaultHolder();
    }
    
    private DefaultHolder() {
    }
}
