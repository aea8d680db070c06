package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Messages are only forwarded to registered listeners; with none registered, every call does
 * nothing.
 *
 * A call that carries a code is a coded message: at warning level (log, warn, warning, w, sdkWarn,
 * logEvent) it goes to logInfoWithError, at error level (error, e, sdkError, logError) to
 * logErrorWithError. Without a code it is a plain message (logInfo / logError); a throwable is
 * then appended to the text.
 */
internal object VelocityLogger {

    /** Listeners that receive every mirrored log message. */
    val listeners = CopyOnWriteArrayList<SdkLogger>()

    /** The same list as [listeners]; RemoteConfig adds and removes its LogWriter here. */
    val writers: CopyOnWriteArrayList<SdkLogger> get() = listeners

    /** This logger, for callers that reach it through an instance. */
    val instance: VelocityLogger get() = this

    @JvmStatic
    fun info(tag: String? = "", message: String) {
        if (listeners.isNotEmpty()) {
            // An empty tag gives plain "MeltaVanSDK", and "Net" gives "MeltaVanSDK-Net". A
            // blank but non-empty tag is still appended. A null tag counts as empty.
            val mirrorTag = if (tag.isNullOrEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logInfo(mirrorTag, message)
            }
        }
    }

    fun info(message: String) = info("", message)

    fun verbose(tag: String? = "", message: String) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isNullOrEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logVerbose(mirrorTag, message)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String? = "", message: String, level: Int? = null, throwable: Throwable? = null) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isNullOrEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logDebugWithError(mirrorTag, message, level, throwable)
            }
        }
    }

    @JvmName("debugMessage")
    fun debug(message: String) = debug("", message)

    @JvmStatic
    @JvmOverloads
    fun log(
        tag: String? = "",
        message: String,
        level: Int? = null,
        throwable: Throwable? = null,
        extras: ExtraData? = null,
    ) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isNullOrEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            // Non-null extras select the metadata variant. Without them, the error variant
            // receives the throwable, which may be null. Without a code the message is plain.
            listeners.forEach { listener ->
                if (level == null) listener.logInfo(mirrorTag, plain(message, throwable))
                else if (extras != null) listener.logInfoWithMetadata(mirrorTag, message, level, throwable, extras) else listener.logInfoWithError(mirrorTag, message, level, throwable)
            }
        }
    }

    /** Error-level counterpart of [log]. */
    @JvmStatic
    fun logError(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isNullOrEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                if (code != null) listener.logErrorWithError(mirrorTag, message, code, throwable) else listener.logError(mirrorTag, plain(message, throwable))
            }
        }
    }

    private fun plain(message: String, throwable: Throwable?): String =
        if (throwable == null) message else "$message: $throwable"

    // Warning level.

    @JvmName("logCode")
    fun log(tag: String? = "", message: String, code: Int, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    fun warn(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    fun warning(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    fun w(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    fun w(tag: String?, message: String, throwable: Throwable?) = log(tag, message, throwable = throwable)

    fun sdkWarn(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    fun logEvent(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        log(tag, message, level = code, throwable = throwable)

    // Error level.

    fun error(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        logError(tag, message, code, throwable)

    fun error(tag: String?, message: String, throwable: Throwable?) = logError(tag, message, throwable = throwable)

    fun error(message: String, throwable: Throwable?) = logError(message = message, throwable = throwable)

    fun e(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        logError(tag, message, code, throwable)

    fun e(tag: String?, message: String, throwable: Throwable?) = logError(tag, message, throwable = throwable)

    fun e(message: String, throwable: Throwable?) = logError(message = message, throwable = throwable)

    /** The message is built only when some listener is registered. */
    fun e(tag: String? = "", message: () -> String, throwable: Throwable? = null) {
        if (listeners.isNotEmpty()) logError(tag, message(), throwable = throwable)
    }

    fun sdkError(tag: String? = "", message: String, code: Int? = null, throwable: Throwable? = null) =
        logError(tag, message, code, throwable)

    // Info level.

    fun i(tag: String? = "", message: String) = info(tag, message)

    fun sdkInfo(tag: String? = "", message: String) = info(tag, message)

    // Call forms that name the code or the parts by other names.

    @JvmName("logLine")
    fun log(message: String, line: Int, tag: String? = "", throwable: Throwable? = null) =
        log(tag, message, level = line, throwable = throwable)

    @JvmName("logComponent")
    fun log(message: String, component: Int) = log("", message, level = component)

    @JvmName("logMsg")
    fun log(msg: String, level: Int, ex: Throwable? = null) = log("", msg, level = level, throwable = ex)

    @JvmName("logErrorMessage")
    fun log(errorMessage: String, exception: Throwable?) = log("", errorMessage, throwable = exception)

    /** Logs at [level] under the tag of [category]. */
    @JvmName("logLevel")
    fun log(message: String, throwable: Throwable?, level: LogLevel, category: LogCategory) {
        when (level) {
            LogLevel.VERBOSE -> verbose(category.tag, message)
            LogLevel.DEBUG -> debug(category.tag, message, throwable = throwable)
            LogLevel.INFO -> info(category.tag, plain(message, throwable))
            LogLevel.WARNING -> log(category.tag, message, throwable = throwable)
            LogLevel.ERROR -> logError(category.tag, message, throwable = throwable)
        }
    }

    @JvmName("debugLine")
    fun debug(message: String, line: Int) = debug("", message, line)

    @JvmName("errorLine")
    fun error(message: String, line: Int, throwable: Throwable? = null) = logError("", message, line, throwable)
}

/** Callers that log through Logger reach the same facade. */
internal typealias Logger = VelocityLogger

/** Callers that log through SdkLog reach the same facade. */
internal typealias SdkLog = VelocityLogger
