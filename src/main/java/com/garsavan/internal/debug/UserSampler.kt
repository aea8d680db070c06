package com.garsavan.internal.debug

/**
 * Deterministic per-user percentage sampler.
 *
 * The same `userId` always lands in the same bucket for a given rate, so a
 * sampled user stays in the sample. Rate is a fraction in `[0.0, 1.0]`
 * (1.0 = 100%, 0.01 = 1%).
 *
 * Hash is `unsignedHash % RATE_BUCKETS < rate * RATE_BUCKETS` — a stable mapping
 * from userId hash into a 0..9999 bucket, resolution of ~1 bp. Always returns
 * false for null/empty userId or non-positive rate so callers can pass through
 * without their own guards.
 */
internal object UserSampler {
    /**
     * A rate of 1.0 or more passes every bucket, since the threshold reaches at least 10,000.
     */
    private const val RATE_BUCKETS = 10_000L

    // hashCode() can be negative; widening it to the unsigned 32-bit range keeps
    // the hash non-negative.
    private fun unsignedHash(userId: String): Long = userId.hashCode().toLong() and 0xFFFFFFFFL

    fun isSampled(userId: String?, rate: Double): Boolean {
        if (userId.isNullOrEmpty() || rate <= 0.0) return false
        // The bucket is compared against the unrounded threshold.
        val bucket = unsignedHash(userId) % RATE_BUCKETS
        // Example: rate 0.01 gives threshold 100.0, so buckets 0..99 pass, which is 100 of 10,000.
        return bucket < rate * RATE_BUCKETS
    }

    fun isSampled(userId: String?, percent: Int): Boolean {
        if (userId.isNullOrEmpty() || percent <= 0) return false
        if (percent >= 100) return true
        // One bucket per percent: 0..99.
        val bucket = unsignedHash(userId) % 100L
        // The bucket here is the hash mod 100, not mod 10,000, so percent 5 and rate 0.05 can
        // select different users.
        return bucket < percent
    }
}
