/*
 * Picks the JsExecutor that will run the measurement scripts. createExecutor reads the context and
 * an optional sandbox holder from the shared runtime. When a sandbox exists and can return
 * promises, it builds a JsEngineExecutor with an HTTP executor, its own response cache and a timer
 * scheduler. Otherwise it builds a WebView-based executor from the verification script loader and
 * the attestation initializer. createWebViewExecutor instead wraps an ad WebView the caller
 * already has.
 */
package com.iab.omid.library.startio.jsexecutor;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.startio.attestation.AttestationInitializer;
import com.iab.omid.library.startio.internal.OmidRuntime;
import com.iab.omid.library.startio.jsexecutor.jsengine.HttpRequestExecutor;
import com.iab.omid.library.startio.jsexecutor.jsengine.JsEngineExecutor;
import com.iab.omid.library.startio.jsexecutor.jsengine.ResponseCacheManager;
import com.iab.omid.library.startio.jsexecutor.jsengine.ScheduledTimers;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.JavaScriptSandboxHolder;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.JavaScriptSandboxWrapper;
import com.iab.omid.library.startio.jsexecutor.webview.WebViewBridge;
import com.iab.omid.library.startio.jsexecutor.webview.WebViewJsExecutor;
import com.iab.omid.library.startio.attestation.VerificationScriptLoader;
import com.iab.omid.library.startio.utils.OmidLogger;

public class JsExecutorFactory {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final JsExecutorFactory INSTANCE = new JsExecutorFactory();

    private JsExecutorFactory() {}

    public static JsExecutorFactory getInstance() {
        return INSTANCE;
    }

    public JsExecutor createExecutor() {

        Context context = OmidRuntime.getInstance().getContext();
        JavaScriptSandboxHolder holder = OmidRuntime.getInstance().getSandboxHolder();
        JavaScriptSandboxWrapper sandbox = holder != null ? holder.getSandbox() : null;

        // Promise return is required because JsEngineExecutor's message loop evaluates a call that
        // returns a Promise and waits for it to resolve.
        if (sandbox != null && JsEngineExecutor.supportsPromiseReturn(sandbox)) {
            OmidLogger.debug("JsExecutorFactory: using JsEngineExecutor (JavaScriptSandbox provided and supported)");
            return new JsEngineExecutor(
                    sandbox,
                    new HttpRequestExecutor(new ResponseCacheManager(context)),
                    new ScheduledTimers());
        }

        // Also reached when there is no holder or the holder has no sandbox.
        VerificationScriptLoader scriptLoader = VerificationScriptLoader.getInstance(context);
        AttestationInitializer attestationInitializer = AttestationInitializer.getInstance();
        return new WebViewJsExecutor(context, scriptLoader, attestationInitializer);
    }

    public JsExecutor createWebViewExecutor(WebView adWebView) {
        // A null WebView gives a null executor, so callers must check the result.
        return adWebView != null
                ? new WebViewBridge(adWebView)
                : null;
    }
}
