package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.javascriptengine.JavaScriptSandbox;

/**
 * Supplies a {@link JavaScriptSandbox} to the SDK.
 */
public interface JavaScriptSandboxProvider {

    /**
     * Returns the {@link JavaScriptSandbox} to use for JS execution.
     */
    JavaScriptSandbox getSandbox();
}
