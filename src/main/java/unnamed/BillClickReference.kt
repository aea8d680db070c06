package unnamed

/** Bound method reference to [BannerSurfaceContent.onLoadComplete], the banner's click billing. */
internal class BillClickReference(
    private val receiver: BannerSurfaceContent
) : () -> Unit {
    /**
     * Each call forwards to onLoadComplete on the receiver bound at construction.
     */
    override fun invoke() = receiver.onLoadComplete()
}
