/*
 * Loads companion HTML into an off-screen WebView built on the application context, with
 * JavaScript off and file and content access blocked. The markup is loaded against about:blank as
 * its base URL. If the render process dies, the inner client logs whether it crashed. It then
 * drops the view from the webView field and destroys it.
 */
package unnamed

import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

internal class CompanionPreloader(
    context: Context,
    markup: String,
) {
    var webView: WebView? =
        WebView(context.applicationContext).apply {
            settings.apply {
                javaScriptEnabled = false
                blockNetworkImage = false
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mediaPlaybackRequiresUserGesture = true
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            }
            webViewClient = PreloaderWebViewClient()
            loadDataWithBaseURL("about:blank", markup, "text/html", "UTF-8", null)
        }

    inner class PreloaderWebViewClient : WebViewClient() {
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            Logger.w(
                "CompanionPreloader",
                "companion preloader released after render process gone (crash=${detail.didCrash()})",
                167,
            )
            // The field is cleared only when it still points at the dying view, so a different
            // view assigned to it later is kept.
            if (webView == view) {
                webView = null
            }
            view.destroy()
            // Returning true tells WebView the loss was handled, so the app process is not killed
            // with it.
            return true
        }
    }

    companion object
}
