/*
 * Runs scripts in a JavaScriptSandbox session and gives them timers and network access through a
 * message pump. At construction a single-thread executor creates the session and installs an
 * omidNative object in JS. It then starts waitForMessage, which keeps awaiting a Promise from
 * __waitNextMessage. handleMessage sends each JSON message to ScheduledTimers, HttpRequestExecutor
 * or the attestation handler. Results go back by evaluating __onSuccess, __onFailure or
 * __fireTimer. All session work is queued on that one thread, so scripts run in order and only
 * after setup.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.iab.omid.library.startio.attestation.AttestationDataHandler;
import com.iab.omid.library.startio.jsexecutor.JsExecutor;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.JavaScriptEngineSession;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.JavaScriptSandboxWrapper;
import com.iab.omid.library.startio.utils.OmidLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsEngineExecutor implements JsExecutor {

    /**
     * Held as one instance so that closeSession removes the same object it registered.
     */
    private final Consumer<TerminationInfo> terminationListener = this::onTerminated;

    private final ScheduledTimers timers;
    private final HttpRequestExecutor httpExecutor;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final JavaScriptSandboxWrapper sandbox;
    /**
     * Not volatile: it is written and read only by tasks that run on executorService.
     */
    private JavaScriptEngineSession session;

    public JsEngineExecutor(JavaScriptSandboxWrapper sandbox,
            HttpRequestExecutor httpExecutor,
            ScheduledTimers scheduledTimers) {
        this.timers = scheduledTimers;
        this.httpExecutor = httpExecutor;
        this.sandbox = sandbox;
        // Session creation is queued first, so every evaluation queued later finds the session
        // set.
        executorService.execute(() -> {
            session = sandbox.createSession();
            setupEngine(sandbox, session);
        });
    }

    /**
     * Arguments are joined with toString and no quoting, so strings must be quoted first; for
     * example buildCall("__onSuccess", 7, "\"ok\"") gives omidNative.__onSuccess(7,"ok").
     */
    private static String buildCall(String method, Object... args) {
        StringBuilder sb = new StringBuilder("omidNative.")
                .append(method)
                .append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(args[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    // Maps console message levels to logger levels.
    private void logConsoleMessage(JavaScriptConsoleCallback.ConsoleMessage message) {
        switch (message.getLevel()) {
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_INFO:
                OmidLogger.info(message.getMessage());
                break;
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_ERROR:
                OmidLogger.error(message.getMessage());
                break;
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_WARNING:
                OmidLogger.warning(message.getMessage());
                break;
            default:
                OmidLogger.debug(message.getMessage());
        }
    }

    /**
     * Runs on executorService. release is one-shot, so repeated terminations are harmless.
     */
    private void onTerminated(TerminationInfo terminationInfo) {
        OmidLogger.error("JsEngineExecutor: Executor failure: " + terminationInfo + "; releasing executor");
        release();
    }

    /**
     * Installs the JS side of the protocol. req gives each message a new id from one counter
     * shared by timers and HTTP calls, keeps its callbacks in cbs, and queues the JSON. enq hands
     * a message straight to a pending resolver if one is waiting, otherwise it appends it to q. At
     * most one resolver waits at a time. cancelTimer deletes the callback, so a timer that fires
     * late finds nothing to run. Attestation posts use the same queue.
     */
    private void setupEngine(JavaScriptSandboxWrapper sandbox, JavaScriptEngineSession session) {
        session.addOnTerminatedCallback(executorService, terminationListener);
        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            session.setConsoleCallback(executorService, (JavaScriptConsoleCallback) this::logConsoleMessage);
        }

        // @formatter:off
        evaluateScript(
                "this.omidNative = (function() {\n" +
                "var cbs = {}, nextId = 1, q = [], pr = null;\n" +
                "function enq(m) { if (pr) { pr(m); pr = null; } else { q.push(m); } }\n" +
                "function req(m, cb, msg) {\n" +
                "var id = msg.id = nextId++;\n" +
                "if (cb) cbs[id] = cb;\n" +
                "msg.method = m;\n" +
                "enq(JSON.stringify(msg));\n" +
                "return id;\n" +
                "}\n" +
                "function cancelTimer(id) {\n" +
                "delete cbs[id];\n" +
                "enq(JSON.stringify({method: 'cancelTimer', id: id}));\n" +
                "}\n" +
                // Attestation messages go through the same message queue.
                "globalThis.omidJsAttestationListener = { postMessage: enq };\n" +
                "return {\n" +
                "__onSuccess: function(id, content) {\n" +
                "var c = cbs[id]; if (c && c.success) c.success(content); delete cbs[id];\n" +
                "},\n" +
                "__onFailure: function(id) {\n" +
                "var c = cbs[id]; if (c && c.failure) c.failure(); delete cbs[id];\n" +
                "},\n" +
                "__fireTimer: function(id) {\n" +
                "var t = cbs[id]; if (t) { t.fn(); if (!t.repeat) delete cbs[id]; }\n" +
                "},\n" +
                "__waitNextMessage: function() {\n" +
                "return new Promise(function(res) {\n" +
                "if (q.length > 0) res(q.shift()); else pr = res;\n" +
                "});\n" +
                "},\n" +
                "setTimeout: function(fn, delay) {\n" +
                "return req('setTimeout', {fn: fn, repeat: false}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "setInterval: function(fn, delay) {\n" +
                "return req('setInterval', {fn: fn, repeat: true}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "clearTimeout: cancelTimer,\n" +
                "clearInterval: cancelTimer,\n" +
                "sendUrl: function(url, sCb, fCb) {\n" +
                "req('sendUrl', {success: sCb, failure: fCb}, {url: url});\n" +
                "},\n" +
                "downloadJavaScriptResource: function(url, sCb, fCb) {\n" +
                "req('downloadJS', {success: sCb, failure: fCb}, {url: url});\n" +
                "}\n" +
                "};\n" +
                "})();");
        // @formatter:on
        waitForMessage();
    }

    /**
     * Silently does nothing after release. Callbacks run on executorService, and either consumer
     * may be null.
     */
    private void evaluateWithCallbacks(String script, Consumer successConsumer, Consumer failureConsumer) {
        if (released.get()) return;

        Futures.addCallback(
                runScript(script),
                new ScriptResultCallback(this, successConsumer, failureConsumer),
                executorService);
    }

    /**
     * Runs last on executorService after release and unregisters the same listener and console
     * callback that setupEngine added.
     */
    private void closeSession() {
        session.removeOnTerminatedCallback(terminationListener);
        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            session.clearConsoleCallback();
        }
        session.close();
    }

    /**
     * A session that refuses evaluation with IllegalStateException becomes a failed future, so the
     * failure consumer handles it like any other error.
     */
    private ListenableFuture runScript(String code) {
        try {
            return session.evaluateJavaScriptAsync(code);
        } catch (IllegalStateException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * The result is discarded; failures are only logged.
     */
    private void evaluateScript(String code) {
        evaluateWithCallbacks(code, null, (Consumer<Throwable>) e ->
                OmidLogger.debug("JsEngineExecutor: evaluate failure: " + e));
    }

    public static boolean supportsPromiseReturn(JavaScriptSandboxWrapper sandbox) {
        return sandbox.isFeatureSupported("JS_FEATURE_PROMISE_RETURN");
    }

    /**
     * Each wait is chained from the previous callback, and a failed wait retries at once. The loop
     * ends after release because evaluateWithCallbacks then returns without scheduling anything.
     */
    private void waitForMessage() {
        evaluateWithCallbacks(
                buildCall("__waitNextMessage"),
                (Consumer<String>) message -> {
                    handleMessage(message);
                    waitForMessage();
                },
                (Consumer<Throwable>) error -> waitForMessage());
    }

    /**
     * Example: {"method":"setTimeout","id":3,"delay":500} schedules a one-shot timer 3 that
     * evaluates omidNative.__fireTimer(3) after 500 ms. Missing fields fall back to 0 or an empty
     * string. Any exception is logged, so the loop keeps going.
     */
    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String method = json.optString("method");

            switch (method) {
                case "setTimeout": {
                    int tid = json.optInt("id");
                    timers.scheduleTimer(tid, json.optLong("delay"), false, () -> fireTimer(tid));
                    break;
                }
                case "setInterval": {
                    int tid = json.optInt("id");
                    timers.scheduleTimer(tid, json.optLong("delay"), true, () -> fireTimer(tid));
                    break;
                }
                case "cancelTimer": {
                    int tid = json.optInt("id");
                    timers.cancelTimer(tid);
                    break;
                }
                case "sendUrl": {
                    int callId = json.optInt("id");
                    // sendUrl succeeds with null, and resolveCall turns that into the JS value
                    // null.
                    httpExecutor.sendUrl(json.optString("url"),
                            (Consumer<String>) result -> resolveCall(callId, result),
                            (Consumer<Exception>) failure -> rejectCall(callId));
                    break;
                }
                case "downloadJS": {
                    int callId = json.optInt("id");
                    httpExecutor.download(json.optString("url"),
                            (Consumer<String>) result -> resolveCall(callId, result),
                            (Consumer<Exception>) failure -> rejectCall(callId));
                    break;
                }
                case "attest": {
                    // getJSONObject throws when data is missing or not an object; the catch below
                    // logs it.
                    AttestationDataHandler.handleAttestation(json.getJSONObject("data"));
                    break;
                }
                default:
                    OmidLogger.debug("JsEngineExecutor: unsupported method: " + method);
            }
        } catch (Exception e) {
            OmidLogger.debugWithCause("JsEngineExecutor: handleMessage error: " + e.getMessage(), e);
        }
    }

    private void resolveCall(int callId, String result) {
        // quote makes a JS string literal with escapes, so text with quotes or newlines stays a
        // single argument.
        String res = result != null ? JSONObject.quote(result) : "null";
        evaluate(buildCall("__onSuccess", callId, res));
    }

    private void rejectCall(int callId) {
        evaluate(buildCall("__onFailure", callId));
    }

    private void fireTimer(int timerId) {
        evaluate(buildCall("__fireTimer", timerId));
    }

    @Override
    public void release() {
        // The flag is set first so that evaluate and evaluateWithCallbacks refuse new work. Timers
        // and HTTP then stop. Closing is queued behind the evaluations already queued, and the
        // executor shuts itself down from its final task.
        if (!released.compareAndSet(false, true)) return;
        timers.cancelAll();
        httpExecutor.shutdown();
        executorService.execute(() -> {
            closeSession();
            executorService.shutdown();
        });
    }

    @Override
    public void evaluate(String jsCode) {
        if (released.get()) return;
        try {
            // The script is queued rather than run directly, so it runs on the session thread in
            // order. A rejection means the executor shut down after the flag check.
            executorService.execute(() -> evaluateScript(jsCode));
        } catch (RejectedExecutionException e) {
            OmidLogger.debug("JsEngineExecutor: executor was released before script could be evaluated");
        }
    }

    @Override
    public void injectResource(String baseUrl, String injectionId) {
        // The downloaded script runs inside wrappers in which globalThis and
        // omidVerificationProperties are proxies. Reading injectionId returns the given value, and
        // every other property comes from the real object. Because the script is a format
        // argument, any % signs in it are kept as they are. After shutdown, download returns
        // without calling either consumer.
        httpExecutor.download(baseUrl,
                (Consumer<String>) js -> {
                    String wrappedCode = String.format(
                            // Scoped proxies: scopedProps returns injectionId for 'injectionId' and falls through
                            // to the real omidVerificationProperties otherwise; scopedGlobal returns scopedProps for
                            // 'omidVerificationProperties' and falls through to the real global otherwise.
                            //language=js
                            "(function(injectionId) {\n" +
                                    "var scopedProps = new Proxy(this.omidVerificationProperties || {}, {\n" +
                                        "get: function(target, prop) {\n" +
                                            "return prop === 'injectionId' ? injectionId : Reflect.get(target, prop);\n" +
                                        "}\n" +
                                    "});\n" +
                                    "var scopedGlobal = new Proxy(this, {\n" +
                                        "get: function(target, prop) {\n" +
                                            "return prop === 'omidVerificationProperties' ? scopedProps : Reflect.get(target, prop);\n" +
                                        "}\n" +
                                    "});\n" +
                                    "return (function(globalThis, omidVerificationProperties) {\n" +
                                        "%1$s\n" +
                                    "}).call(scopedGlobal, scopedGlobal, scopedProps);\n" +
                            "}).call(this, %2$s);",
                            js, JSONObject.quote(injectionId));
                    // Queued through evaluate, so it is dropped if the executor is released first.
                    evaluate(wrappedCode);
                },
                (Consumer<Exception>) error -> OmidLogger.info(
                        "JsEngineExecutor: failed to inject JS resource from: "
                        + baseUrl + ", error: " + error.getMessage()));
    }
}
