package com.iab.omid.library.startio.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpEngine;

import com.iab.omid.library.startio.utils.OmidLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bridge to the Android framework {@code HttpEngine}.
 * <p>
 * Only reached on API 30+ with {@code SdkExtensions.getExtensionVersion(31) >= 7}.
 */
abstract class HttpConnectionFactory {

    // Lazily built, shared engine (double-checked locking).
    private static volatile HttpEngine cachedEngine = null;

    /**
     * Applies on-disk HTTP cache storage (10 MB) to {@code builder} when the cache directory
     * exists or can be created; otherwise returns the builder unchanged.
     */
    private static HttpEngine.Builder configureStorage(HttpEngine.Builder builder, Context context) {
        // ResponseCacheManager uses the same directory name under the cache dir for its
        // HttpResponseCache.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "omid_http_cache");
        boolean cacheReady = cacheDir.exists();
        if (!cacheReady) {
            try {
                // mkdirs returns false when creation fails. cacheReady then stays false and the
                // engine is built without disk storage.
                cacheReady = cacheDir.mkdirs();
            } catch (SecurityException e) {
                OmidLogger.warning("HttpConnectionFactory: could not create cache dir: " + e.getMessage());
            }
        }
        // isDirectory rejects a plain file already sitting at this path.
        if (cacheReady && cacheDir.isDirectory()) {
            return builder
                    .setStoragePath(cacheDir.getAbsolutePath())
                    .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK, 10 * 1024 * 1024L);
        }
        return builder;
    }

    private static HttpEngine getEngine(Context context) {
        // Double-checked locking. The volatile field makes the built engine visible to other
        // threads. Only the first caller's context is used; later contexts are ignored.
        if (cachedEngine == null) {
            synchronized (HttpConnectionFactory.class) {
                if (cachedEngine == null) {
                    Context appContext = context.getApplicationContext();
                    HttpEngine.Builder builder = new HttpEngine.Builder(appContext);
                    cachedEngine = configureStorage(builder, appContext).build();
                }
            }
        }
        return cachedEngine;
    }

    /**
     * Opens an {@link HttpURLConnection} through the platform {@code HttpEngine}.
     */
    static HttpURLConnection openConnection(Context context, URL url) throws IOException {
        return (HttpURLConnection) getEngine(context).openConnection(url);
    }
}
