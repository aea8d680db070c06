/*
 * Adapts a script-evaluation future to optional success and failure consumers, and skips whichever
 * consumer is null.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;

import com.google.common.util.concurrent.FutureCallback;

class ScriptResultCallback implements FutureCallback {

    final JsEngineExecutor executor;
    final Consumer successConsumer;
    final Consumer failureConsumer;

    ScriptResultCallback(JsEngineExecutor executor, Consumer successConsumer, Consumer failureConsumer) {
        this.executor = executor;
        this.successConsumer = successConsumer;
        this.failureConsumer = failureConsumer;
    }

    public void notifySuccess(String result) {
        if (successConsumer != null) {
            successConsumer.accept(result);
        }
    }

    @Override
    public void onFailure(Throwable exception) {
        if (failureConsumer != null) {
            failureConsumer.accept(exception);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes the future yields a String or null; null is passed on to the consumer
        // unchanged.
        notifySuccess((String) result);
    }
}
