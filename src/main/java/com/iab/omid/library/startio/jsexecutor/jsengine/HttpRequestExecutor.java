/*
 * Runs GET requests for the JS engine on a cached thread pool and reports each outcome to consumer
 * callbacks. download reads the body as text; sendUrl only fires the request and reports null on
 * success. Connections come from ResponseCacheManager. shutdown is one-shot: it stops new work and
 * flushes that cache only after the accepted tasks end.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpRequestExecutor {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final ResponseCacheManager connectionFactory;

    public HttpRequestExecutor(ResponseCacheManager connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * After release the task is dropped without calling either consumer, so the caller never hears
     * back. A rejection from a pool shut down between the check and execute goes to failure.
     */
    private void submitTask(Runnable task, Consumer failure) {
        if (released.get()) return;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            failure.accept(e);
        }
    }

    private void sendRequest(String url) throws IOException {
        HttpURLConnection conn = connectionFactory.openConnection(new URL(url));
        try {
            conn.setRequestMethod("GET");
            conn.setUseCaches(false); // bypass the response cache
            // Reading the status code sends the request and waits for the reply; the body is never
            // read. An error status does not throw here, so it still counts as success.
            conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    private String readUrl(String url) throws IOException {
        HttpURLConnection conn = connectionFactory.openConnection(new URL(url));
        try {
            conn.setRequestMethod("GET");
            // Any IOException from opening the stream, including one caused by the response
            // status, reaches the caller's failure consumer.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // The whole body is decoded as UTF-8, whatever charset the response declares.
                return out.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Stops accepting new requests, shuts the executor down and flushes the response cache once
     * the requests already accepted have finished. Called from {@link JsEngineExecutor#release()}.
     */
    void shutdown() {
        if (!released.compareAndSet(false, true)) return;
        executor.shutdown();
        // The pool runs tasks side by side, so the flush waits on its own thread until the tasks
        // already accepted have finished.
        new Thread(() -> {
            try {
                // A wait of Long.MAX_VALUE nanoseconds has no practical limit. If the wait is
                // interrupted, the flag is restored and the cache is still flushed.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            connectionFactory.flushCache();
        }).start();
    }

    /**
     * A malformed URL throws MalformedURLException, which is an IOException, so it also reaches
     * failure.
     */
    void download(String url, Consumer success, Consumer failure) {
        submitTask(() -> {
            try {
                success.accept(readUrl(url));
            } catch (IOException e) {
                failure.accept(e);
            }
        }, failure);
    }

    void sendUrl(String url, Consumer success, Consumer failure) {
        submitTask(() -> {
            try {
                sendRequest(url);
                success.accept(null);
            } catch (IOException e) {
                failure.accept(e);
            }
        }, failure);
    }
}
