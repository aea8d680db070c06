/*
 * Creates one SharedHelper at class load and exposes it through a final static field shared
 * process-wide.
 */
package unnamed;

public final class SharedHelperHolder
{
    public static final SharedHelperHolder instance;
    public static final SharedHelper helper;
    
    static {
        instance = new SharedHelperHolder();
        helper = new SharedHelper();
    }
    
    private SharedHelperHolder() {
    }
}
