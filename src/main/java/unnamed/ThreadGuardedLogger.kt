package unnamed

import unnamed.Event.SdkLogError
import unnamed.Event.SdkLogWarning

/**
 * SdkLogger that forwards the calls carrying a code through EventReporter.report(...);
 * the plain two-argument calls are no-ops.
 *
 * Reentrancy guard: a thread-local flag turns calls made while a report
 * is already in progress on the same thread into no-ops.
 */
internal class ThreadGuardedLogger : SdkLogger {

    /**
     * Per-thread flag. An unset value counts as "not inside a report".
     */
    private val reentryGuard = ThreadLocal<Boolean>()

    override fun logInfo(tag: String, message: String) {
        // No-op: route through logInfoWithError/logInfoWithMetadata for forwarding.
    }

    override fun logError(tag: String, message: String) {
        // No-op: route through logErrorWithError for forwarding.
    }

    override fun logInfoWithError(tag: String, message: String, code: Int, error: Throwable?) {
        // Info calls that carry a code are forwarded as SdkLogWarning without metadata.
        logInfoWithMetadata(tag, message, code, error, metadata = null)
    }

    override fun logErrorWithError(tag: String, message: String, code: Int, error: Throwable?) {
        // A log call made on this thread while report is running returns here, so logging from
        // within reporting cannot recurse.
        if (reentryGuard.get() == true) return
        reentryGuard.set(true)
        try {
            var body = "[$tag] $message"
            if (error != null) body = "$body: $error"
            EventReporter.report(SdkLogError(code, body))
        } finally {
            // Cleared in finally, so an exception from report does not leave the thread silenced.
            reentryGuard.set(false)
        }
    }

    override fun logInfoWithMetadata(
        tag: String,
        message: String,
        code: Int,
        error: Throwable?,
        metadata: ExtraData?
    ) {
        if (reentryGuard.get() == true) return
        reentryGuard.set(true)
        try {
            var body = "[$tag] $message"
            if (error != null) body = "$body: $error"
            EventReporter.report(SdkLogWarning(code, body, metadata))
        } finally {
            reentryGuard.set(false)
        }
    }
}
