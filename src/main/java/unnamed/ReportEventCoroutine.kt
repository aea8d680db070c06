package unnamed

/**
 * Reports a single SDK event.
 *
 * The event is dropped if no device token data is cached yet.
 */
class ReportEventCoroutine(private val event: Event, private val reporter: EventPiperClient) {
    suspend operator fun invoke() {
        // Get device token data (required for event reporting)
        val tokenData = DeviceTokenManager.loadStaticData()
        // An event struct cannot be built without token data, so the event is dropped without
        // sending.
        if (tokenData == null) {
            VelocityLogger.info(TAG, "No cached device token data, skipping: $event")
            return
        }

        try {
            // Create event struct from event and token data
            val eventStruct = EventReporter.queue.buildEvent(event, tokenData)

            // Report the event
            val success = reporter.sendEvent(eventStruct)

            // A false result from sendEvent is only logged.
            if (!success) {
                VelocityLogger.info(TAG, "Event report failed for ${event.eventCode.name} (${event.eventCode.code})")
            }
        } catch (e: Exception) {
            // Every failure is swallowed after logging, so reporting never throws to the caller.
            VelocityLogger.info(TAG, "Event report failed for ${event.eventCode.name} (${event.eventCode.code}): ${e.message}")
        }
    }

    companion object {
        private const val TAG = "EventReporter"
    }
}
