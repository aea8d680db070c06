package unnamed

import java.util.UUID

internal object SessionIdGenerator {
    /**
     * Volatile so the lock-free read in getSessionId sees an id written under the lock.
     */
    @Volatile
    private var sessionId: String? = null

    private val lock = Any()

    /** Generates a new session ID and stores it. */
    fun newSessionId(): String = synchronized(lock) {
        // Replaces any current id unconditionally; getSessionId only creates one when none exists.
        UUID.randomUUID().toString().also { sessionId = it }
    }

    /** Returns the current session ID, falling back to a new one if none exists yet. */
    fun getSessionId(): String {
        // Lock-free read first; checked again under the lock before generating one.
        sessionId?.let { cached -> return cached }
        synchronized(lock) {
            val current = sessionId
            return if (current == null) newSessionId() else current
        }
    }
}
