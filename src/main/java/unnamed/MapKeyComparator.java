/*
 * Orders map entries by their String keys in natural order. compareValues ranks a null key below
 * any non-null key.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class MapKeyComparator implements Comparator
{
    @Override
    public final int compare(final Object t, final Object t2) {
        return ComparisonsKt.compareValues((String)((Map.Entry)t).getKey(), (String)((Map.Entry)t2).getKey());
    }
}
