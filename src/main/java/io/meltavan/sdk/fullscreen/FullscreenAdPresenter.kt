package io.meltavan.sdk.fullscreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference
import unnamed.MainThreadHolder
import unnamed.PendingAdHolder
import unnamed.TimingCounters
import unnamed.VelocityLogger

/**
 * Launches [FullscreenAdActivity] for the show session that holds the fullscreen slot.
 *
 * The single-fullscreen guard is [TimingCounters.fullscreenSlot] (shared with the sponsored
 * agent): 0 is free, +token is a launch waiting for the activity, -token a confirmed screen. The
 * activity confirms with a compareAndSet token → -token and drops [pendingLaunch]; a launch still
 * unconfirmed after its timeout is failed by the watchdog, which frees the guard.
 */
internal class FullscreenAdPresenter {

    /**
     * Starts the activity for the current show session. Returns false, with nothing held, when
     * another fullscreen is presenting or the activity cannot be started. [onDropped] runs later
     * if the accepted launch never comes up; its argument tells whether the listener is to be
     * notified. [rewarded] travels as an extra so that the activity grants the reward.
     */
    fun showWithDefaults(
        context: Context,
        onDropped: (Boolean) -> Unit,
        rewarded: Boolean = false,
        timeoutMillis: Long = startTimeoutMillis(),
    ): Boolean {
        val token = TimingCounters.requestCounter.incrementAndGet()
        if (!TimingCounters.fullscreenSlot.compareAndSet(0L, token)) {
            VelocityLogger.log(TAG, "launch rejected — another fullscreen is presenting", 164)
            return false
        }
        val pending = PendingLaunch(token, SystemClock.uptimeMillis(), timeoutMillis, onDropped)
        pendingLaunch.set(pending)
        return try {
            val intent = Intent(context, FullscreenAdActivity::class.java)
                .putExtra(EXTRA_SESSION_TOKEN, token)
                .putExtra(EXTRA_IS_REWARDED, rewarded)
            // A non-activity context has no task to start the activity in.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            if (timeoutMillis != NO_TIMEOUT) {
                MainThreadHolder.mainHandler.postDelayed({ expire(pending) }, timeoutMillis)
            }
            true
        } catch (e: Exception) {
            // Undo the claim; each compareAndSet only clears what this launch still owns.
            pendingLaunch.compareAndSet(pending, null)
            TimingCounters.fullscreenSlot.compareAndSet(token, 0L)
            VelocityLogger.log(TAG, "could not start FullscreenAdActivity: ${e.message}", 164, e)
            false
        }
    }

    /** Fails [pending] if the activity never confirmed it; a confirmed launch is left alone. */
    private fun expire(pending: PendingLaunch) {
        if (!pendingLaunch.compareAndSet(pending, null)) return
        if (TimingCounters.fullscreenSlot.compareAndSet(pending.sessionToken, 0L)) {
            VelocityLogger.log(
                TAG,
                "FullscreenAdActivity never started (session=${pending.sessionToken}) — launch failed",
                165,
            )
            pending.onResult?.invoke(true)
        }
    }

    /** One launch waiting for the activity to confirm it. */
    data class PendingLaunch(
        val sessionToken: Long,
        val launchedAtUptime: Long,
        val timeoutMillis: Long,
        val onResult: ((Boolean) -> Unit)?,
    )

    companion object {
        private const val TAG = "FullscreenAdPresenter"

        const val EXTRA_SESSION_TOKEN = "vlc_fullscreen_session_token"
        const val EXTRA_IS_REWARDED = "vlc_fullscreen_is_rewarded"

        /** Start timeout used when the load result carries none. */
        const val DEFAULT_START_TIMEOUT_MS = 5_000L

        /** No start watchdog (the load result's -1): the launch never times out. */
        const val NO_TIMEOUT = Long.MAX_VALUE

        /** The launch waiting for its activity, or null. */
        val pendingLaunch = AtomicReference<PendingLaunch?>(null)

        /**
         * The start watchdog of the session holding the fullscreen slot, from its load result
         * (fullscreenStartWatchdogMs); the default when it carries none, [NO_TIMEOUT] for -1.
         */
        fun startTimeoutMillis(): Long {
            val session = PendingAdHolder.pendingRef.get() as? FullscreenAd.ShowSession
            val configured = session?.controller?.config?.loadResult?.fullscreenStartWatchdogMs
            return when (configured) {
                null -> DEFAULT_START_TIMEOUT_MS
                -1L -> NO_TIMEOUT
                else -> configured
            }
        }
    }
}
