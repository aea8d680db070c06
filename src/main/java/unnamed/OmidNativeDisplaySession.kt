package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.iab.omid.library.velocity.adsession.AdEvents
import com.iab.omid.library.velocity.adsession.AdSession
import java.lang.ref.WeakReference

/**
 * Holds the OMID session state for a native display ad.
 */
internal open class OmidNativeDisplaySession(
    val context: Context,
    val sdkVersion: String,
) {
    /**
     * Bound to the main looper, whichever thread creates the session.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    var started = false
    var viewRef: WeakReference<Any>? = null
    /** Set once the OMID impression of this session was sent. */
    var impressionFired = false

    fun finishSession() {
        // Fields are cleared before finish(), so a repeated call returns early even when finish
        // throws. That failure is logged and never rethrown.
        val session = adSession ?: return
        adSession = null
        adEvents = null
        viewRef = null
        try {
            session.finish()
        } catch (e: Exception) {
            VelocityLogger.e(tag = "OmidNativeDisplaySession", message = { "OMID native display session finish failed: ${e.message}" })
        }
        // Posts an empty callback one second after teardown.
        mainHandler.postDelayed({ }, 1_000L)
    }
}
