/*
 * Exposes the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ralriren.bike.racing.madskillsmotocross3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralriren.bike.racing.madskillsmotocross3.permission.C2D_MESSAGE";
    }
}
