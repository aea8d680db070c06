/*
 * Always resolves a request to an INTERNAL_ERROR result stating that the synthetic response is
 * unavailable or expired.
 */
package unnamed

import io.meltavan.sdk.models.MeltaVanError
import io.meltavan.sdk.models.MeltaVanErrorCode

internal class SyntheticResponseFallback(private val message: String) {
    suspend fun resolve(request: AdRequestBody): AdResult<AuctionResponse> {
        return AdResult.Error(MeltaVanError(MeltaVanErrorCode.INTERNAL_ERROR, "Synthetic response is unavailable or expired."))
    }
}
