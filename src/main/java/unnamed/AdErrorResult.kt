package unnamed

import io.meltavan.sdk.models.MeltaVanError

/**
 * Error result that wraps a [MeltaVanError].
 */
internal class AdErrorResult(error: MeltaVanError) : SdkException(error)
