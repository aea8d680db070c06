package unnamed

/** Lets each key through at most [limit] times. */
internal class RateLimiter(private val limit: Int = 3) {
    /**
     * Counts are never reset, so a key stays refused once it reaches limit.
     */
    private val counts = HashMap<Int, Int>()
    fun tryAcquire(sessionHash: Int): Boolean {
        val n = counts[sessionHash] ?: 0
        if (n >= limit) return false
        counts[sessionHash] = n + 1
        return true
    }
}
