/*
 * Adds Boolean.hashCode(z), 1231 if true else 1237, to i, then multiplies by i2.
 */
package unnamed;

public abstract class BooleanHashCombiner {
    public static int combineBooleanHash(boolean z, int i, int i2) {
        return (Boolean.hashCode(z) + i) * i2;
    }
}
