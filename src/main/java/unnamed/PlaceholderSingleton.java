/*
 * One instance made at class load; the constructor is private, so no others.
 */
package unnamed;

public final class PlaceholderSingleton
{
    public static final PlaceholderSingleton instance;
    
    static {
        instance = new PlaceholderSingleton();
    }
    
    private PlaceholderSingleton() {
    }
}
