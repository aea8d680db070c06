/*
 * Singleton that adds an attestation message listener to a WebView through f.a. It returns true
 * only when web message listeners are supported and the c_2 check on the context from h.b().a()
 * passes.
 */
package com.iab.omid.library.startio.attestation;

import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

public class AttestationInitializer {

    private static final AttestationInitializer instance = new AttestationInitializer();

    private AttestationInitializer() {
    }

    public static AttestationInitializer getInstance() {
        return instance;
    }

    public boolean attachMessageListener(WebView webView) {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return false;
            }
            Context context = com.iab.omid.library.startio.internal.h.b().a();
            if (!c_2.a(context).b()) {
                return false;
            }
            f.a(webView);
            return true;
        } catch (NoClassDefFoundError ignored) {
            com.iab.omid.library.startio.utils.d.a("androidx.webkit not available, skipping attestation listener initialization");
        } catch (Exception exception) {
            com.iab.omid.library.startio.utils.d.a("Error during initialization of AttestationMessageListener", exception);
        }
        return false;
    }
}
