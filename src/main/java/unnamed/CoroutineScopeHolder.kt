package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Holds the SDK-wide coroutine scope and its chosen dispatcher. */
class CoroutineScopeHolder {
    val dispatcher = AtomicReference<CoroutineDispatcher?>(null)
    val scope = AtomicReference<CoroutineScope?>(null)

    /** Returns the existing coroutine scope or creates the SDK scope atomically. */
    fun getOrCreateScope(): CoroutineScope {
        scope.get()?.let { return it }
        // SupervisorJob keeps one failing child from cancelling the scope. The dispatcher is read
        // only here, so later changes leave an existing scope as it is.
        val newScope = CoroutineScope((dispatcher.get() ?: Dispatchers.IO) + SupervisorJob())
        return if (scope.compareAndSet(null, newScope)) {
            newScope
        } else {
            // Another thread published a scope first; discard the one created here.
            newScope.coroutineContext[Job]?.cancel()
            scope.get()!!
        }
    }
}
