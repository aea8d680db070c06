/*
 * Forwards an auction request to the initialized SDK client, throwing IllegalStateException when
 * no client exists or the client returns null.
 */
package unnamed

internal class BidderServiceLookup {
    suspend operator fun invoke(request: AdRequestBody): AdResult<AuctionResponse> {
        val client = SdkInitializer.client
            ?: throw IllegalStateException("Bidder service not available.")
        return client.requestAuction(request)
            ?: throw IllegalStateException("Bidder service not available.")
    }
}
