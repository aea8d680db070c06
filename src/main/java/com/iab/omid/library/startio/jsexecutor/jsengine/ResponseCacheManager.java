/*
 * Opens HTTP connections for HttpRequestExecutor. It uses the platform HttpEngine when the device
 * is on API 30+ with S extension level 7 or higher. Otherwise it uses a plain URL connection,
 * backed by a process-wide HttpResponseCache that it installs when first needed. flushCache writes
 * the cache this object last recorded.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.ext.SdkExtensions;

import com.iab.omid.library.startio.utils.OmidLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResponseCacheManager {
    /**
     * 10 MiB.
     */
    private static final int HTTP_RESPONSE_CACHE_SIZE = 10 * 1024 * 1024;
    private final Context context;
    private HttpResponseCache responseCache;

    public ResponseCacheManager(Context context) {
        this.context = context;
    }

    /**
     * Reuses a cache already installed anywhere in the process, otherwise installs one in
     * omid_http_cache. If installation fails it logs, responseCache stays null and connections
     * proceed without a cache.
     */
    private void installCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        responseCache = cache;
        if (null != cache) {
            return;
        }
        try {
            File httpCacheDir = new File(context.getCacheDir(), "omid_http_cache");
            responseCache = HttpResponseCache.install(httpCacheDir, HTTP_RESPONSE_CACHE_SIZE);
        } catch (IOException e) {
            OmidLogger.warning("HttpConnectionFactory: HTTP response cache installation failed:" + e);
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        // This path never installs the HttpResponseCache, so flushCache does nothing here;
        // HttpConnectionFactory keeps its own disk cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
            return HttpConnectionFactory.openConnection(context, url);
        }
        installCache();
        return (HttpURLConnection) url.openConnection();
    }

    public void flushCache() {
        HttpResponseCache cache = responseCache;
        // Null when no cache was found or installed.
        if (cache != null) cache.flush();
    }
}
