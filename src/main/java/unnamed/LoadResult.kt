package unnamed

import io.meltavan.sdk.models.MeltaVanError

/** Represents an operation result as either success data or an ad error. */
sealed class LoadResult {
    /**
     * A null data value still counts as success.
     */
    data class Success(val data: Any?) : LoadResult()
    data class Failure(val error: MeltaVanError) : LoadResult()
}
