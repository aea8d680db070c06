/*
 * Resume state for a suspended fetchUserAgent call on UserAgentProvider: a key, the resume result
 * and a step label. When resumed, it re-enters that method with itself as the continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class UserAgentContinuation(
    private val owner: UserAgentProvider,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var key: String? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(restoreResult: Result<Any?>): Any? = run {
        result = restoreResult
        label = label or Int.Companion.MIN_VALUE
        owner.fetchUserAgent(null, null, this)
    }
}
