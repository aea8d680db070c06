package unnamed

import android.webkit.WebView

/** The sponsored-agent WebView profile: binding WebViews to it and clearing it. */
internal interface AgentSessionHook {

    /** Binds [webView] to the profile and runs [onReady] once the WebView may load. */
    fun attachProfile(webView: WebView, onReady: () -> Unit)

    /**
     * Clears the profile's browsing data. Returns false when no clear could start; true means
     * [onDone] runs later with the result.
     */
    fun clearSession(onDone: (Boolean) -> Unit): Boolean
}
