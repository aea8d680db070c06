package io.meltavan.sdk.fullscreen

import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class FullscreenWebViewClient(private val host: AdPlayerWebView, private val allowExternal: Boolean, private val navigator: NavigationClickGate.ClickWindow) : WebViewClient() {

    // The popup is closed later on the host's handler, outside the platform callback.
    override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
        host.mainHandler.post { host.closeChildWindow(v) }
        // Returning true tells the platform the renderer loss is handled, so the app process is
        // not killed with it.
        return true
    }

    /* Every non-blank navigation is blocked: unless click handling is disabled it goes to the
       click gate as a new-window click, then the WebView is recovered on the main thread. */
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        val url = request.url?.toString()
        // Empty, blank and about:blank URLs load in the WebView as usual.
        if (url.isNullOrBlank() || url == "about:blank") return false
        if (!host.clickHandlingDisabled) {
            val clickGate = host.clickGate
            clickGate.decideNavigation(clickGate.newNavigationState(NavigationClickPolicy.Frame.NEW_WINDOW, false, url, allowExternal, window = navigator), navigator.generation)
        }
        // The popup is closed even when click handling is disabled.
        Handler(Looper.getMainLooper()).post { host.closeChildWindow(v) }
        // True cancels the load, so the ad's page never navigates away.
        return true
    }
}
