package com.iab.omid.library.startio.jsexecutor;

/**
 * Runs JavaScript on behalf of the SDK. After release, later calls may do nothing.
 */
public interface JsExecutor {
    void release();
    void evaluate(String jsCode);

    /**
     * Fetches JavaScript from a URL and injects it for execution.
     *
     * @param url The URL to fetch JS from.
     * @param injectionId The injection ID to set as omidVerificationProperties.injectionId.
     */
    void injectResource(String url, String injectionId);
}
