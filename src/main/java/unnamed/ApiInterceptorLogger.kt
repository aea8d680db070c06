/*
 * Logs API interceptor messages under one fixed tag, each prefixed with a vertical bar.
 */
package unnamed

internal object ApiInterceptorLogger {
    fun log(message: String) {
        Logger.info("API_INTERCEPTOR", "│  " + message)
    }
}
