package unnamed

/**
 * Sends an auction request through the bidder client.
 */
internal class BidRequestCoroutine(private val request: AdRequestBody) {
    suspend operator fun invoke(): AdResult<AuctionResponse> {
        // A missing client throws instead of returning AdResult.Error, so the caller must handle
        // the exception.
        val service = SdkInitializer.client ?: throw IllegalStateException("Bidder service not available.")

        return service.requestAuction(request = request)
    }
}
