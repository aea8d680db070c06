package io.meltavan.sdk.mediation

/**
 * Result of loading from an ad payload.
 */
sealed class AdPayloadResult<out T> {
    data class Success<T>(val ad: T) : AdPayloadResult<T>()
    /**
     * Failure holds only a text message, with no error code.
     */
    data class Failure(val error: String) : AdPayloadResult<Nothing>()
}
