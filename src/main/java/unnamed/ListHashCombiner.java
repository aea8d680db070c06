/*
 * Returns (list.hashCode() + i) * i2; a null list throws.
 */
package unnamed;

import java.util.List;

public abstract class ListHashCombiner {
    public static int combineListHash(List<?> list, int i, int i2) {
        return (list.hashCode() + i) * i2;
    }
}
