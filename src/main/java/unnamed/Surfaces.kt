package unnamed

/** Per-surface ad display settings. */
internal object Surfaces {

    /** Display settings of a single surface. */
    internal data class Surface(
        /** Emergency close delay, ms. */
        val emergencyCloseDelayMs: Long = 5000L,
        /** Ready grace period, ms. */
        val readyGraceMs: Long = 3000L,
        /** Whether the close button is always shown. */
        val alwaysShowCloseButton: Boolean = false,
    )
}
