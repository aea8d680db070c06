/*
 * Returns (i + i2) * i3, since Integer.hashCode(i) equals i.
 */
package unnamed;

public abstract class IntHashCombiner {
    public static int combineIntHash(int i, int i2, int i3) {
        return (Integer.hashCode(i) + i2) * i3;
    }
}
