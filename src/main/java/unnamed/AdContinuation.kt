/*
 * Resume state for a suspended getAdvertisingIdInfo call on AdService.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class AdContinuation(
    private val owner: AdService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? = run {
        this.result = result
        // Sets the sign bit of label while keeping its low bits, then re-enters the method with
        // this object as its continuation.
        label = label or Int.Companion.MIN_VALUE
        owner.getAdvertisingIdInfo(null, this)
    }
}
