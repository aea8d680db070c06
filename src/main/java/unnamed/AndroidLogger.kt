/*
 * Writes only the log calls that carry a code to Android's Log: the info variant at warning level,
 * the error variant at error level, each prefixed "[code: N]" and with the throwable's stack trace
 * when one is given.
 */
package unnamed

class AndroidLogger : SdkLogger {
    override fun logInfo(tag: String, message: String) {
    }
    override fun logError(tag: String, message: String) {
    }

    override fun logInfoWithError(
        tag: String,
        message: String,
        code: Int,
        error: Throwable?
    ) {
        if (error != null) {
            android.util.Log.w(tag, "[code: $code] $message", error)
        } else {
            android.util.Log.w(tag, "[code: $code] $message")
        }
    }

    override fun logErrorWithError(
        tag: String,
        message: String,
        code: Int,
        error: Throwable?
    ) {
        if (error != null) {
            android.util.Log.e(tag, "[code: $code] $message", error)
        } else {
            android.util.Log.e(tag, "[code: $code] $message")
        }
    }
}
