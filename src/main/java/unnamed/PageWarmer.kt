package unnamed

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap

/**
 * Warms the sponsored-agent page before a click: a hidden WebView in the agent profile loads the
 * page, so the agent screen later finds its assets in the HTTP cache.
 *
 * Warm-up protocol: the page is loaded with the fragment `#velocity-warm` and answers through its
 * title, `velocity-warm:ok` once its assets are cached (or `velocity-warm:<count>`). A full warm then
 * loads the click URL itself, the tracker page, with the fragment `#velocity-warm-path`; the page
 * answers `velocity-warm:path-<state>`, and `path-ok` records the click path as warmed. A page that
 * never answers is dropped after [WARM_TIMEOUT_MS]. One warm-up runs at a time; all of it runs on
 * the main thread.
 */
internal object PageWarmer {

    private const val TAG = "PageWarmer"
    private const val WARM_TIMEOUT_MS = 30_000L
    private const val PAGE_MARKER = "velocity-warm"
    private const val PATH_MARKER = "velocity-warm-path"

    private val mainHandler = MainThreadHolder.mainHandler

    /** Time base of the warm records, the same as the click time of the agent screen. */
    val clock: () -> Long = SystemClock::elapsedRealtime

    /** Pages whose warm-up answered ok. */
    val warmedPages: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Per page, the [clock] time its click path was last warmed. */
    val lastPathWarmTimes: MutableMap<String, Long> = ConcurrentHashMap()

    @Volatile
    var currentSession: WarmSession? = null
        private set

    /** One warm-up of [page]; [fullWarm] adds the click path ([clickUrl]) after the page. */
    class WarmSession(val page: String, val clickUrl: String, val fullWarm: Boolean) {
        /** The page's last answer. */
        var lastAnswer: String? = null
        internal var webView: WebView? = null
        internal var trackerPageLoaded = false
        internal val timeout = Runnable { finish(this, "timeout") }
    }

    /**
     * Starts warming the page of [clickUrl], replacing a warm-up still running. Nothing is warmed
     * when [cacheEnabled] is false: the agent screen then loads without the cache.
     */
    fun startWarm(context: Context, clickUrl: String, cacheEnabled: Boolean, clickPathEnabled: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { startWarm(context, clickUrl, cacheEnabled, clickPathEnabled) }
            return
        }
        if (!cacheEnabled) return
        val url = FullscreenPresenter.normalizeHttpUrl(clickUrl) ?: return
        val page = extractPageUrl(url) ?: return
        currentSession?.let { finish(it, "cancelled") }
        val session = WarmSession(page, url, clickPathEnabled)
        val view = WebView(context.applicationContext)
        // The agent screen's settings, so the same cache entries serve it.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        view.webChromeClient = WarmupChromeClient(session)
        session.webView = view
        currentSession = session
        mainHandler.postDelayed(session.timeout, WARM_TIMEOUT_MS)
        // The load waits until the WebView is bound to the agent profile; a session ended
        // meanwhile loads nothing.
        SponsoredAgentSession.attachProfile(view) {
            if (currentSession === session) view.loadUrl(withFragment(page, PAGE_MARKER))
        }
    }

    /** Loads the click path of [session]; a session whose tracker page already answered ends. */
    fun loadTrackerPage(session: WarmSession) {
        val view = session.webView ?: return
        if (session.trackerPageLoaded) {
            finish(session, session.lastAnswer.orEmpty())
            return
        }
        session.trackerPageLoaded = true
        view.loadUrl(withFragment(session.clickUrl, PATH_MARKER))
    }

    /** Ends [session] with [state] and destroys its WebView; later calls do nothing. */
    fun finish(session: WarmSession, state: String) {
        if (currentSession === session) currentSession = null
        mainHandler.removeCallbacks(session.timeout)
        val view = session.webView ?: return
        session.webView = null
        if (state == "path-ok") lastPathWarmTimes[session.page] = clock()
        // An attach still held by a profile clear is dropped with the WebView.
        SponsoredAgentSession.pendingByView.remove(view)?.wiped = true
        view.stopLoading()
        view.destroy()
        VelocityLogger.info(TAG, "Sponsored-agent warm-up of ${session.page} ended: $state")
    }

    /** The page of an http(s) URL: the URL without query and fragment; null for any other URL. */
    fun extractPageUrl(url: String): String? = FullscreenPresenter.normalizeHttpUrl(url)?.let {
        Uri.parse(it).buildUpon().clearQuery().fragment(null).build().toString()
    }

    private fun withFragment(url: String, fragment: String): String =
        Uri.parse(url).buildUpon().fragment(fragment).build().toString()
}
