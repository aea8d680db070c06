/*
 * Represents an outcome as a typed response, an empty result, or a MeltaVanError.
 */
package unnamed

import io.meltavan.sdk.models.MeltaVanError

sealed class AdResult<out T> {
    data class Success<T>(val response: T) : AdResult<T>()
    object Empty : AdResult<Nothing>()
    data class Error(val error: MeltaVanError) : AdResult<Nothing>()
}
