package unnamed

/**
 * Writes every log call to logcat, plain calls included, at the level of the call. RemoteConfig
 * registers one while the remote config has debugMode on, and removes it when debugMode goes off.
 */
internal class LogWriter : SdkLogger {
    override fun logVerbose(tag: String, message: String) {
        android.util.Log.v(tag, message)
    }

    override fun logDebugWithError(tag: String, message: String, errorCode: Int?, error: Throwable?) {
        val text = if (errorCode != null) "[code: $errorCode] $message" else message
        android.util.Log.d(tag, text, error)
    }

    override fun logInfo(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    override fun logInfoWithError(tag: String, message: String, errorCode: Int, error: Throwable?) {
        android.util.Log.w(tag, "[code: $errorCode] $message", error)
    }

    override fun logError(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }

    override fun logErrorWithError(tag: String, message: String, errorCode: Int, error: Throwable?) {
        android.util.Log.e(tag, "[code: $errorCode] $message", error)
    }
}
