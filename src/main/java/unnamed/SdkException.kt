package unnamed

import io.meltavan.sdk.models.MeltaVanError

/**
 * Exception that carries a [MeltaVanError]; its message is the error's message.
 */
open class SdkException(val error: MeltaVanError) : Exception(error.message)
