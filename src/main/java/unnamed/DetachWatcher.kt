/*
 * Reports, through onDropped and at most once, when a view has left the screen for good. start()
 * adds an attach listener to the view, and each detach posts a single shared check to the handler.
 * The check walks up to the topmost parent. If the view has no parent, or that parent is also
 * detached, it marks the watcher dropped, stops it and calls onDropped. If not, it listens for
 * that parent to detach. The watcher also finds the hosting Activity through view contexts and
 * registers lifecycle callbacks, so that destroying the Activity triggers the same check; stop()
 * removes every listener and any pending check.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewParent
import java.lang.ref.WeakReference

/**
 * Watches [view] and calls [onDropped] once, when neither the view nor its
 * topmost ancestor is attached to a window any more.
 */
internal class DetachWatcher(
    private val view: View,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val onDropped: () -> Unit
) {
    /**
     * tracking is true only between start() and stop(); dropped becomes true once and then blocks
     * any later start().
     */
    private var tracking = false
    private var dropped = false
    private var ancestorView: View? = null
    private var activityRef: WeakReference<Activity>? = null
    private var application: Application? = null

    /**
     * One shared Runnable instance, so removeCallbacks(checkRunnable) cancels whatever check is
     * pending and at most one is ever queued.
     */
    private val checkRunnable = Runnable { checkAttachment() }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // A reattach cancels a pending check and drops the ancestor listener, because the view
            // itself is back on a window.
            handler.removeCallbacks(checkRunnable)
            detachAncestorListener()
            if (activityRef == null) {
                findActivity()
            }
        }

        // The check runs on a later handler turn, so a reattach before then cancels it at
        // removeCallbacks above.
        override fun onViewDetachedFromWindow(v: View) {
            handler.removeCallbacks(checkRunnable)
            handler.post(checkRunnable)
        }
    }

    private val ancestorDetachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        // The ancestor listener removes itself first; checkAttachment may register it again on a
        // new topmost ancestor.
        override fun onViewDetachedFromWindow(v: View) {
            detachAncestorListener()
            handler.removeCallbacks(checkRunnable)
            handler.post(checkRunnable)
        }
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Only the Activity found for this view counts; any other destroyed Activity is
            // ignored.
            if (activity == activityRef?.get()) {
                clearActivity()
                handler.removeCallbacks(checkRunnable)
                handler.post(checkRunnable)
            }
        }
    }

    fun start() {
        if (tracking || dropped) return
        tracking = true
        view.addOnAttachStateChangeListener(attachListener)
        val activity = findActivity()
        // A view that is already detached when its Activity is already destroyed gets no further
        // detach or destroy events, so the check is posted here. A detached view whose Activity is
        // still alive waits for those events instead.
        if (!view.isAttachedToWindow && activity != null && activity.isDestroyed) {
            handler.removeCallbacks(checkRunnable)
            handler.post(checkRunnable)
        }
    }

    fun stop() {
        if (tracking) {
            tracking = false
            view.removeOnAttachStateChangeListener(attachListener)
        }
        // This cleanup runs even when tracking is already false, so calling stop() twice is
        // harmless.
        clearActivity()
        handler.removeCallbacks(checkRunnable)
        detachAncestorListener()
    }

    // Drops the view if its topmost ancestor is detached; otherwise waits for that ancestor to detach.
    private fun checkAttachment() {
        // Nothing happens if the view was reattached or the watcher was stopped while the check
        // was queued.
        if (dropped || !tracking || view.isAttachedToWindow) return
        var current: View = view
        while (true) {
            // The walk stops at the first parent that is not a View (or null), leaving current at
            // the topmost View ancestor.
            val parent = current.parent as? View ?: break
            current = parent
        }
        // For example, a view removed from its parent has no View parent, so current == view and
        // it is dropped at once.
        if (current == view || !current.isAttachedToWindow) {
            dropped = true
            stop()
            onDropped()
            return
        }
        // This avoids adding the same listener twice when the check repeats while the same
        // ancestor is still attached.
        if (ancestorView == current) return
        detachAncestorListener()
        ancestorView = current
        current.addOnAttachStateChangeListener(ancestorDetachListener)
    }

    private fun clearActivity() {
        application?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        application = null
        activityRef = null
    }

    private fun detachAncestorListener() {
        ancestorView?.removeOnAttachStateChangeListener(ancestorDetachListener)
        ancestorView = null
    }

    // Finds the hosting activity through the view hierarchy's contexts and tracks its destruction.
    private fun findActivity(): Activity? {
        activityRef?.get()?.let { return it }
        val activity = run {
            var current: View? = view
            while (current != null) {
                var context: Context? = current.context
                // Each context is unwrapped through baseContext until an Activity turns up or a
                // context that is not a ContextWrapper ends the loop.
                while (context != null) {
                    if (context is Activity) return@run context
                    context = (context as? ContextWrapper)?.baseContext
                }
                // If this view's contexts hold no Activity, the search moves on to the parent
                // view's context.
                current = current.parent as? View
            }
            null
        } ?: return null
        activityRef = WeakReference(activity)
        val app = activity.application
        application = app
        app?.registerActivityLifecycleCallbacks(activityCallbacks)
        return activity
    }
}
