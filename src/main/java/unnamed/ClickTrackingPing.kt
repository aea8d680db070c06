/*
 * Sends a request to a click-tracking url via ClientPool.shortClient, skips up to 65536 bytes of
 * the body, then judges the status code. A 200 succeeds; a 302 succeeds only when its Location is
 * blank, about:blank or the same url. Any other status, or any exception from the call, is
 * reported as a ClickTrackingFailed load event with the load config and network name.
 */
package unnamed

import okhttp3.Request

/**
 * Fires a click-tracking ping for an ad and reports pings that did not succeed.
 */
internal class ClickTrackingPing(
    private val url: String,
    private val loadConfig: LoadConfig,
    private val networkName: String,
) {
    /**
     * Pings the url and reports the result when the ping failed.
     */
    suspend fun ping() {
        Logger.info("", "$TAG: firing click-tracking ping to $url")
        try {
            // The response is closed by use before the outcome is checked, so reporting happens
            // after the connection is released.
            val outcome =
                ClientPool.shortClient.newCall(Request.Builder().url(url).build()).execute().use {
                    // Read part of the body; errors while reading it are ignored.
                    it.body?.source()?.use { source ->
                        runCatching { source.skip(READ_LENGTH) }
                    }

                    val code = it.code
                    val success =
                        when (code) {
                            200 -> true
                            // Location "  ABOUT:BLANK " is trimmed and matches ignoring case, so
                            // it succeeds; a 302 to a different url fails.
                            302 -> {
                                // A missing Location header is treated like a blank one and so
                                // counts as success.
                                val location =
                                    (it.header("Location") ?: "").trim()
                                location == "" ||
                                    location.equals("about:blank", ignoreCase = true) ||
                                    location == url
                            }
                            else -> false
                        }
                    Pinger.PingOutcome(code, success)
                }

            if (!outcome.isSuccess) {
                Logger.debug(
                    "",
                    "$TAG: ping to $url responded with ${outcome.code}",
                )
                EventReporter.report(
                    AdEventFactory.createLoadEvent(
                        eventType = EventType.ClickTrackingFailed,
                        loadConfig = loadConfig,
                        networkName = networkName,
                        errorCode = outcome.code,
                        errorReason = url,
                    ),
                )
            }
        } catch (e: Exception) {
            // A malformed url or a network error lands here and is reported with a null code,
            // since no status was read.
            Logger.debug("", "$TAG: ping to $url failed: $e")
            EventReporter.report(
                AdEventFactory.createLoadEvent(
                    eventType = EventType.ClickTrackingFailed,
                    loadConfig = loadConfig,
                    networkName = networkName,
                    errorCode = null,
                    errorReason = "$url: $e",
                ),
            )
        }
    }

    companion object {
        private const val TAG = "AdClickTrackingHandler"

        /**
         * The number of bytes to skip from the response body.
         */
        private const val READ_LENGTH = 65536L
    }
}
