package unnamed

/**
 * Logger interface for SDK internals.
 */
interface SdkLogger {
    fun logInfo(tag: String, message: String)
    fun logInfoWithError(tag: String, message: String, errorCode: Int, error: Throwable?)
    /**
     * By default extra is dropped and the call goes to logInfoWithError. Override to record it.
     */
    fun logInfoWithMetadata(tag: String, message: String, errorCode: Int, error: Throwable?, extra: ExtraData?) {
        logInfoWithError(tag, message, errorCode, error)
    }
    fun logError(tag: String, message: String)
    fun logErrorWithError(tag: String, message: String, errorCode: Int, error: Throwable?)

    /**
     * By default a verbose message is handled as a plain info message. Override to record it
     * apart.
     */
    fun logVerbose(tag: String, message: String) {
        logInfo(tag, message)
    }

    /**
     * By default a debug message with a code is handled as a coded info message, and one without
     * a code as a plain info message. Override to record it apart.
     */
    fun logDebugWithError(tag: String, message: String, errorCode: Int?, error: Throwable?) {
        if (errorCode != null) logInfoWithError(tag, message, errorCode, error) else logInfo(tag, message)
    }

    /**
     * Callers that name SdkLogger itself reach the shared facade: every call here goes through
     * [VelocityLogger], and so to every registered SdkLogger.
     */
    companion object {
        internal val instance: VelocityLogger get() = VelocityLogger

        internal fun info(tag: String?, message: String) = VelocityLogger.info(tag, message)

        internal fun d(tag: String?, message: String, code: Int) = VelocityLogger.debug(tag, message, code)

        internal fun log(tag: String? = "", message: String, code: Int, throwable: Throwable? = null) =
            VelocityLogger.log(tag, message, code, throwable)

        internal fun logEvent(tag: String? = "", message: String, code: Int, throwable: Throwable? = null) =
            VelocityLogger.logEvent(tag, message, code, throwable)
    }
}
