/*
 * Fires VAST tracking URLs for one video. Six progress flags are decoded from a bitmask in the
 * constructor and encoded back by flagsBitmask. flushPending sends every event not yet marked, and
 * error URLs get code, timestamp and cache-busting macros filled in before being reported.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

class VideoProgressTracker(
    val trackers: VastTrackers,
    val loadConfig: LoadConfig,
    val networkName: String,
    flags: Int = 0
) {
    /**
     * Bit layout: 1 start, 2 first quartile, 4 midpoint, 8 third quartile, 0x10 flushed, 0x20
     * complete; for example, flags 5 restores start and midpoint as sent.
     */
    var startSent = (flags and 1) != 0
    var firstQuartileSent = (flags and 2) != 0
    var midpointSent = (flags and 4) != 0
    var thirdQuartileSent = (flags and 8) != 0
    var flushed = (flags and 0x10) != 0
    var completeSent = (flags and 0x20) != 0

    /**
     * Runs at most once; sends only the quartile and complete events not yet marked.
     */
    fun flushPending() {
        if (flushed) return
        flushed = true
        // Each flag is set before its URLs fire. With flags 3, only the midpoint, third quartile
        // and complete URLs go out.
        if (!startSent) { startSent = true; fireUrls(trackers.startUrls) }
        if (!firstQuartileSent) { firstQuartileSent = true; fireUrls(trackers.firstQuartileUrls) }
        if (!midpointSent) { midpointSent = true; fireUrls(trackers.midpointUrls) }
        if (!thirdQuartileSent) { thirdQuartileSent = true; fireUrls(trackers.thirdQuartileUrls) }
        if (!completeSent) { completeSent = true; fireUrls(trackers.completeUrls) }
    }

    /**
     * Passing the result back as flags rebuilds the same state; for example, start plus complete
     * gives 1 + 32 = 33.
     */
    fun flagsBitmask(): Int {
        var bits = 0
        if (startSent) bits = bits or 1
        if (firstQuartileSent) bits = bits or 2
        if (midpointSent) bits = bits or 4
        if (thirdQuartileSent) bits = bits or 8
        if (flushed) bits = bits or 16
        if (completeSent) bits = bits or 32
        return bits
    }

    fun fireErrorUrls(errorCode: Int) {
        // The time is read once, so every error URL in one call carries the same timestamp.
        val startTime = System.currentTimeMillis()
        for (urlTemplate in trackers.errorUrls) {
            val utcTimestamp = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US
            ).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(startTime))
            // The range 10,000,000 to 99,999,999 always has eight digits, so the %08d padding
            // never adds zeros.
            val cacheBusting = String.format(Locale.US, "%08d", Random.nextInt(10_000_000, 100_000_000))
            // Only these three macros are replaced; any other bracketed macro stays in the URL as
            // written.
            val url = urlTemplate
                .replace("[ERRORCODE]", errorCode.toString())
                .replace("[TIMESTAMP]", utcTimestamp)
                .replace("[CACHEBUSTING]", cacheBusting)
            ImpressionReporter.trackImpression(url)
        }
    }

    companion object {
        @JvmStatic
        fun fireUrls(urls: List<String>) {
            for (url in urls) {
                ImpressionReporter.trackImpression(url)
            }
        }
    }
}
