package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

class ContinuousLoadingStrategy : LoadingStrategy {

    private data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)

    /** Hands a wake-up to a single parked continuation, or remembers it as pending. */
    private class ShowSignal {
        private var pending = false
        private var waiter: CancellableContinuation<Unit>? = null

        fun signal() {
            val parked: CancellableContinuation<Unit>?
            synchronized(this) {
                parked = waiter
                // Clearing the waiter inside the lock means takeWaiter or cancel cannot also claim
                // it, so a continuation is resumed at most once.
                waiter = null
                // With nobody parked, the signal is kept, so the next await returns false instead
                // of parking and missing it.
                if (parked == null) pending = true
            }
            // Resume outside the lock.
            parked?.resume(Unit)
        }

        /**
         * Register [continuation] to be resumed on the next [signal], or return false if a
         * signal was already pending (consuming it) so the caller re-checks instead of blocking.
         */
        fun await(continuation: CancellableContinuation<Unit>): Boolean =
            synchronized(this) {
                // A pending signal is consumed by exactly one await.
                if (pending) false.also { pending = false }
                else true.also { waiter = continuation }
            }

        /** Take the parked waiter, if any. */
        fun takeWaiter(): CancellableContinuation<Unit>? =
            synchronized(this) {
                val parked = waiter
                waiter = null
                parked
            }

        /** Drop [continuation] if it is still the parked waiter. */
        fun cancel(continuation: CancellableContinuation<Unit>) {
            // Identity check, so a late cancel of an old continuation cannot drop a newer waiter
            // registered after it.
            synchronized(this) { if (waiter === continuation) waiter = null }
        }
    }

    private inner class IdleBackoff(private val backoff: BackoffManager) {

        private var isIdle = false

        /**
         * Log the transition to "idle" once, then wait for the next backoff interval
         * or a wake-up from [flow], whichever comes first. Returns normally either way.
         */
        suspend fun idle(
            logMessage: String,
            observedWakeupCount: Int,
            flow: Flow<Unit>? = null,
        ) {
            // Only the first idle call after exitIdle logs.
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }

            // The null from a timeout is discarded, so an expired interval and a wake-up both
            // return normally.
            withTimeoutOrNull(backoff.nextBackoffMillis) { waitAdDisplay(flow, observedWakeupCount) }
        }

        /** Reset backoff and clear idle state when ads resume. */
        fun exitIdle() {
            // Backoff is reset only on a real idle-to-active transition, not on every call.
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    /** Outcome of the on-device attempt. */
    private sealed interface OnDeviceAttempt {
        /** Carries the loaded ad, if any. */
        data class Attempted(val loadedAd: LoadedAd?) : OnDeviceAttempt

        /** No on-device candidate. */
        data object NoCandidate : OnDeviceAttempt

        /** The on-device attempt fell back. */
        data object FellBack : OnDeviceAttempt
    }

    /** Result of the waterfall pass. */
    private sealed interface WaterfallPass {
        data class Filled(val loadedAd: LoadedAd) : WaterfallPass
        data object NoFill : WaterfallPass
        data object NoCandidate : WaterfallPass
    }

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"
    }
}
