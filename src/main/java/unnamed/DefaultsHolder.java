/*
 * One shared instance made at class load; construction is private.
 */
package unnamed;

public final class DefaultsHolder
{
    public static final DefaultsHolder instance;
    
    static {
        instance = new DefaultsHolder();
    }
    
    private DefaultsHolder() {
    }
}
