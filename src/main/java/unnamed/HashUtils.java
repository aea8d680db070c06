/*
 * Returns (s.hashCode() + n) * n2; int overflow wraps without error.
 */
package unnamed;

public abstract class HashUtils
{
    public static final int hashCombine(final String s, final int n, final int n2) {
        return (s.hashCode() + n) * n2;
    }
}
