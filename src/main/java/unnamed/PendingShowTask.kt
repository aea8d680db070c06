/*
 * Runs a deferred show task, logging ordinary exceptions instead of throwing them.
 */
package unnamed

import java.util.concurrent.CancellationException

class PendingShowTask(private val task: () -> Unit) {
    suspend fun execute() {
        try {
            task.invoke()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            VelocityLogger.info("PendingShowTracker", "pending-show task failed: ${error.message}")
        }
    }
}
