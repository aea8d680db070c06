/*
 * Holds one OMID JavaScript session for a web view: once callers assign the service, obstructions
 * can be registered and the service script injected once. Teardown clears all state immediately
 * and runs the completion callbacks on the main thread after the service reports done, after an
 * exception, or after 1.5 seconds, whichever comes first. Teardown requests that arrive while one
 * is in flight join its callback queue.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.iab.omid.library.velocity.adsession.FriendlyObstruction
import com.iab.omid.library.velocity.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.velocity.adsession.JavaScriptSessionService
import java.util.IdentityHashMap

internal class OmidSessionManager(private val context: Context, private val sdkVersion: String) {

    internal var sessionService: JavaScriptSessionService? = null
    private var scriptInjected = false

    internal var ready = false

    private var pendingCallbacks: MutableList<() -> Unit>? = null

    internal val views = IdentityHashMap<View, FriendlyObstruction>()

    fun registerObstruction(view: View) {
        val service = sessionService ?: return
        try {
            service.addFriendlyObstruction(view, FriendlyObstructionPurpose.OTHER, "loading")
        } catch (e: Exception) {
            VelocityLogger.e(TAG, ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID friendly obstruction registration failed: ")), 116)
        }
    }

    fun injectServiceScript(webView: LockedScrollWebView) {
        // Without a service nothing is injected; scriptInjected blocks a second evaluation until
        // teardown resets it.
        if (sessionService == null || scriptInjected) return
        val script = OmidScriptLoader.loadOmidScript(context)
        if (script == null) {
            VelocityLogger.e(TAG, "OMID service JS unavailable — injection skipped", 115)
            return
        }
        try {
            webView.evaluateJavascript(script) { }; scriptInjected = true
        } catch (e: Exception) {
            VelocityLogger.e(TAG, ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID service JS injection failed: ")), 115)
        }
    }

    fun tearDown(onComplete: () -> Unit) {
        val service = sessionService
        sessionService = null
        views.clear()
        ready = false
        scriptInjected = false
        if (service == null) {
            // A teardown is still in flight: run this callback together with it.
            val pending = pendingCallbacks
            // With nothing pending (no session, or the earlier teardown already finished), the
            // callback runs at once on the calling thread.
            if (pending != null) pending += onComplete else onComplete()
            return
        }
        val queue = mutableListOf(onComplete)
        pendingCallbacks = queue
        val handler = Handler(Looper.getMainLooper())
        var finished = false

        // Runs the queued callbacks once, whichever of teardown callback, failure or timeout comes first.
        val finish: () -> Unit = {
            if (!finished) {
                finished = true
                // The shared queue is cleared only if a later teardown has not replaced it, so a
                // newer queue keeps collecting callbacks.
                if (pendingCallbacks === queue) pendingCallbacks = null
                queue.forEach { it() }
            }
        }
        try {
            service.tearDown { handler.post { finish() } }
        } catch (e: Exception) {
            VelocityLogger.e(TAG, ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID JS session service teardown failed: ")), 117)
            handler.post { finish() }
            return
        }
        // If the service never calls back, the callbacks run after 1500 ms; a later service
        // callback then finds finished set and does nothing.
        handler.postDelayed({ finish() }, 1500)
    }

    fun tearDownSilently() {
        tearDown { }
    }

    private companion object {
        const val TAG = "OmidSessionManager"
    }
}
