package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's com.safedk.android.utils.Logger: its trace lines go to logcat. */
public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
