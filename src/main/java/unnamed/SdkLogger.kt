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
}
