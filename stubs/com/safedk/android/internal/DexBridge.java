package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for SafeDK's com.safedk.android.internal.DexBridge (SafeDK's ad-monitoring runtime is not part
 * of this build): the application hook only notes in logcat that it was reached.
 */
public class DexBridge {

    public static void appClassOnCreateBefore(Application app) {
        Log.d("SafeDK", "appClassOnCreateBefore " + app.getClass().getName());
    }
}
