package io.meltavan.sdk.fullscreen

import java.util.concurrent.atomic.AtomicReference

/**
 * Lifecycle state of one fullscreen ad instance. Every transition is a compareAndSet on
 * [stateRef], so concurrent load(), show() and destroy() calls never both win the same move.
 */
internal class AdStateMachine {
    /** A new instance starts IDLE: nothing loaded yet. */
    val stateRef = AtomicReference(AdState.IDLE)

    fun currentState(): AdState = stateRef.get()

    enum class AdState {
        /** Nothing loaded; load() may start. */
        IDLE,
        /** A loaded creative outlived its TTL unshown; load() may start again. */
        IDLE_EXPIRED,
        LOADING,
        /** Loaded and showable until it expires. */
        READY,
        PRESENTING,
        /** Shown and dismissed; the instance cannot load or show again. */
        SPENT,
        DESTROYED,
    }

    /** Why show() refused to move READY to PRESENTING. */
    enum class RejectReason {
        NOT_READY,
        EXPIRED,
        ALREADY_PRESENTING,
        SPENT,
        DESTROYED,
    }
}
