package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * The coroutine scope tracker pings run in: IO, with a supervisor so one failed ping leaves the
 * others running; a new scope replaces one that was cancelled.
 */
internal class PingDispatcher {
    @Volatile
    private var scope: CoroutineScope? = null

    @Synchronized
    fun getOrCreateScope(): CoroutineScope {
        val current = scope
        if (current != null && current.isActive) return current
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
    }
}
