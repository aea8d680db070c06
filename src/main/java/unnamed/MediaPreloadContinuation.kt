/*
 * Resume state for a suspended preloadMediaCached call on VlcFullscreenBidder. It holds the
 * creative, URL, headers, cache entry and cache key, plus the resume result and step label.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MediaPreloadContinuation(
    private val owner: VlcFullscreenBidder,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var creative: FullscreenAd.Creative? = null

    var url: String? = null

    var headers: Map<*, *>? = null

    var cacheEntry: MediaCacheEntry? = null

    var cacheKey: String? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? = run {
        this.result = result
        label = label or Int.Companion.MIN_VALUE
        // Every argument is passed as null, so only this object carries state back into the
        // method.
        owner.preloadMediaCached(null, null, null, this)
    }
}
