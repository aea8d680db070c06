/*
 * Defines a sealed set of ad exceptions: two subtypes carry an optional cause, two carry only a
 * message.
 */
package unnamed

/**
 * Base exception for ad failures.
 */
sealed class AdException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    class WrappedAdException(
        message: String,
        cause: Throwable?
    ) : AdException(message, cause)

    /**
     * Built without a cause, so getCause returns null.
     */
    class MessageAdException(message: String) : AdException(message)

    class ValidationAdException(message: String) : AdException(message)

    class CauseAdException(
        message: String,
        cause: Throwable?
    ) : AdException(message, cause)
}
