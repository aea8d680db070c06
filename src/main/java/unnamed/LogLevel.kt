package unnamed

/**
 * Level of a log call. VelocityLogger sends each level to its own SdkLogger method: VERBOSE to
 * logVerbose, DEBUG to logDebugWithError, INFO to logInfo, WARNING to logInfoWithError (or logInfo
 * without a code) and ERROR to logErrorWithError (or logError without a code).
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}
