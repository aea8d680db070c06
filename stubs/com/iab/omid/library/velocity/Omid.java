package com.iab.omid.library.velocity;

import android.content.Context;

/**
 * Stand-in for the Open Measurement SDK's entry point (com.iab.omid.library.velocity.Omid), which is not
 * available as an artifact. It records the activation and reports a fixed version.
 */
public final class Omid {
    private static final String VERSION = "1.5.0-velocity";
    private static volatile Context applicationContext;

    private Omid() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isActive() {
        return applicationContext != null;
    }
}
