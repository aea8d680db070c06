package unnamed

/**
 * Sends an auction request through the bidder client.
 */
class BidRequestCoroutine(private val request: AuctionRequest) {
    suspend operator fun invoke(): AdResult {
        // A missing client throws instead of returning AdResult.Error, so the caller must handle
        // the exception.
        val service = DeviceInfo.adClient ?: throw IllegalStateException("Bidder service not available.")

        return service.requestAuction(request = request)
    }
}
