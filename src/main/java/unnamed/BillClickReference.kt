package unnamed

/** Bound method reference to [BannerSurfaceContent.billClick]. */
internal class BillClickReference(
    private val receiver: BannerSurfaceContent
) : () -> Unit {
    /**
     * Each call forwards to billClick on the receiver bound at construction.
     */
    override fun invoke() = receiver.billClick()
}
