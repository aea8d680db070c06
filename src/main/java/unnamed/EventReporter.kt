package unnamed

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object EventReporter {

    @Volatile
    var delegate: EventPiperClient? = null

    /**
     * A single daemon thread runs reports one at a time and does not keep the process alive.
     * SupervisorJob stops one failed report from cancelling the scope.
     */
    private val scope = CoroutineScope(
      Executors.newSingleThreadExecutor { runnable ->
          Thread(runnable, "VelocityEventReporter").apply {
              isDaemon = true
          }
      }.asCoroutineDispatcher() + SupervisorJob()
    )

    @Volatile
    var enabled: Boolean = true

    /** Builds the payload of each event; ReportEventCoroutine calls it on the reporter thread. */
    internal val queue = EventPayloadBuilder()

    /**
     * Convenience helper to report an already-built [Event.GenericEvent].
     */
    fun reportBuilt(event: Event.GenericEvent) {
        report(event)
    }

    /**
     * Enqueue an event for reporting.
     *
     * @param event Canonical event payload to schedule for reporting.
     * @return true when the event is accepted for later delivery, false if reporting is disabled or not initialized.
     */
    fun report(event: Event?): Boolean {
        if (event == null) return false

        if (!enabled) {
            VelocityLogger.info(
              "EventReporter",
              "Event reporting disabled, skipping: $event",
            )
            return false
        }

        // Read the volatile once so the null check and the launch see the same client.
        val client = delegate
        if (client == null) {
            VelocityLogger.info(
              "EventReporter",
              "EventReporter not initialized, skipping: $event",
            )
            return false
        }

        VelocityLogger.info("EventReporter", "Reporting $event")

        // Delivery is asynchronous, so true means accepted, not delivered.
        scope.launch {
            ReportEventCoroutine(event, client)()
        }

        return true
    }
}
