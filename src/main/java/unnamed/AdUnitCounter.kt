/*
 * Keeps a thread-safe count per ad unit: an unseen id reads 1, the first increment stores 2, and
 * each later one adds 1.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

object AdUnitCounter {
    private val counts = ConcurrentHashMap<String, Int>()

    fun getCount(adUnitId: String): Int = counts.getOrDefault(adUnitId, 1)

    fun increment(adUnitId: String) {
        counts.merge(adUnitId, 2) { current, _ -> current + 1 }
    }
}
