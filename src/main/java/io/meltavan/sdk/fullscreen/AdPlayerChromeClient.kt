/*
 * Handles the ad player WebView's chrome callbacks, so that popups open only when a recent tap
 * lies inside the click gate's window, JS dialogs are answered at once and logged, and file
 * chooser requests go to the host's handler. onCreateWindow reads and updates host.clickGate,
 * keeps at most four popup WebViews in host.childWindows, and schedules each one to close after 10
 * seconds. Every callback that touches the host first checks host.destroyed.
 */
package io.meltavan.sdk.fullscreen

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.os.SystemClock
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import unnamed.VelocityLogger

/**
 * Chrome client for the ad player: suppresses JS dialogs and only opens
 * popup windows within the click window of a user gesture.
 */
internal class AdPlayerChromeClient(private val host: AdPlayerWebView) : WebChromeClient() {

    /**
     * Supplies a 1x1 bitmap as the video poster in place of the WebView's default.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        if (host.destroyed) return false
        val now = SystemClock.uptimeMillis()
        val gate = host.clickGate
        if (isUserGesture) {
            // noteGesture runs before msSinceTap is read, so a gesture-flagged request is already
            // in the gate's state when the window is checked.
            gate.noteGesture(now)
        }
        val clicked = NavigationClickPolicy.withinWindow(
            gate.msSinceTap(now),
            gate.tapWindowMillis,
        )
        // Outside the tap window, the gate records a NEW_WINDOW attempt with no tap, and returning
        // false declines the popup.
        if (!clicked) {
            gate.cancelWithoutTap(NavigationClickPolicy.Frame.NEW_WINDOW)
            return false
        }
        // The new WebView can only be handed back through this transport, so a message without one
        // declines the popup.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        // When four popups are open, the first key of childWindows is closed before a fifth is
        // added.
        if (host.childWindows.size >= 4) {
            val oldest = host.childWindows.keys.first()
            host.closeChildWindow(oldest)
        }
        // The window carries the time since the tap and the generation it was opened in; the popup
        // counts against that generation until it closes. Null when the generation moved on.
        val window = gate.startWindow(now) ?: return false
        val childWebView = WebView(view.context)
        // The popup is registered before it loads, so both the delayed close and the cap above can
        // find it.
        host.childWindows[childWebView] = window
        // Auto-close the popup after 10s.
        host.mainHandler.postDelayed(
            { host.closeChildWindow(childWebView) },
            10_000L,
        )
        childWebView.webViewClient = FullscreenWebViewClient(host, isUserGesture, window)
        transport.webView = childWebView
        // sendToTarget delivers the transport with the new WebView, and returning true tells
        // WebView that a window was created.
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Returning true marks the dialog as handled, so none is shown, and confirm() lets the page
     * continue as if OK were pressed.
     */
    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult?): Boolean {
        VelocityLogger.log("AdPlayerWebView", "JS alert suppressed: $message", 87)
        result?.confirm()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult?): Boolean {
        VelocityLogger.log("AdPlayerWebView", "JS confirm suppressed: $message", 87)
        // cancel() makes the page's confirm() call return false.
        result?.cancel()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?,
    ): Boolean {
        VelocityLogger.log("AdPlayerWebView", "JS prompt suppressed: $message", 87)
        // cancel() makes the page's prompt() call return null instead of defaultValue.
        result?.cancel()
        return true
    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult?,
    ): Boolean {
        // confirm() lets the page unload without asking the user.
        result?.confirm()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        if (host.destroyed) return false
        // Without a handler the request is declined, and otherwise the handler's result says
        // whether it will answer filePathCallback.
        val handler = host.onShowFileChooser ?: return false
        return handler(filePathCallback)
    }
}
