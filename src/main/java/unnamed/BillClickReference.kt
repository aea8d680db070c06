package unnamed

/** Bound method reference to [BannerSurfaceContent.billClick], the banner's click billing. */
internal class BillClickReference(
    private val receiver: BannerSurfaceContent
) : () -> Unit {
    /**
     * Each call forwards to billClick on the receiver bound at construction.
     */
    override fun invoke() = receiver.billClick()
}
