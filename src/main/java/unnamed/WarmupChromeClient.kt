/*
 * Reads page titles prefixed with velocity-warm: as status messages for one WarmSession and
 * ignores them once another session is current. States starting with path- finish the session. Any
 * other state is recorded, where only ok marks the page warmed, and then either continues to the
 * tracker page or finishes the session.
 */
package unnamed

import android.webkit.WebChromeClient
import android.webkit.WebView

import unnamed.PageWarmer.WarmSession

internal class WarmupChromeClient(private val session: WarmSession) : WebChromeClient() {
    override fun onReceivedTitle(
        view: WebView,
        title: String?
    ) {
        if (title?.startsWith("velocity-warm:") == true) {
            handleTitle(title.removePrefix("velocity-warm:"))
        }
    }

    private fun handleTitle(state: String) {
        if (PageWarmer.currentSession !== session) return // superseded
        if (state.startsWith("path-")) {
            PageWarmer.finish(session, state)
            return
        }
        session.lastAnswer = state
        if (state == "ok") PageWarmer.warmedPages.add(session.page)
        if (session.fullWarm) PageWarmer.loadTrackerPage(session) else PageWarmer.finish(session, state)
    }
}
