/*
 * Asks Google Play for the user's age signals and relays the outcome to a Unity object by
 * UnitySendMessage. requestAgeSignals builds a manager from the current Unity activity's
 * application context, starts an asynchronous check and attaches success and failure listeners to
 * the returned Task. Results reach OnAgeSignalsResult as a pipe-separated string. Every error path
 * goes through sendError to OnAgeSignalsError, with a prefix naming the stage that failed.
 */
package com.ralriren.agesignals;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

/**
 * Simple helper for requesting age signals using Google Play Age Signals API.
 */
public class AgeSignalsHelper {

    private static final String TAG = "AgeSignalsHelper";

    // Callback channel in Unity
    private static final String UNITY_CALLBACK_OBJECT = "AgeSignalsReceiver";

    /**
     * Returns at once because the answer arrives later through a listener, so the Unity side has
     * to wait for one of the two callback methods.
     */
    public static void requestAgeSignals() {
        try {
            // If UnityPlayer.currentActivity is null, the call throws here and the outer catch
            // reports setup_error.
            com.google.android.play.agesignals.AgeSignalsManager age_signals_manager =
                    com.google.android.play.agesignals.AgeSignalsManagerFactory.create(
                            com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext()
                    );

            Task<AgeSignalsResult> task = age_signals_manager.checkAgeSignals(
                    AgeSignalsRequest.builder().build()
            );

            // For lower 13, upper 15 and status 2 this sends "13|15|2". Any exception while
            // reading or sending is logged and reported as result_parse_error.
            task.addOnSuccessListener(result -> {
                try {
                    int lower = result.ageLower();
                    int upper = result.ageUpper();
                    int status = result.userStatus();

                    String pack = lower + "|" + upper + "|" + status;
                    com.unity3d.player.UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT, "OnAgeSignalsResult", pack
                    );
                } catch (Exception e) {
                    Log.w(TAG, "Error reading age signals result", e);
                    sendError("result_parse_error: " + e.getMessage());
                }
            });

            task.addOnFailureListener(e -> {
                try {
                    if (e instanceof AgeSignalsException) {
                        AgeSignalsException ase = (AgeSignalsException) e;
                        sendError("age_signals_error:" + ase.getErrorCode() + ":" + ase.getMessage());
                    } else {
                        sendError("general_error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Error in failure handler", ex);
                    sendError("handler_error:" + ex.getMessage());
                }
            });

        } catch (Exception e) {
            // Covers only building the request and attaching the listeners. Exceptions inside the
            // listeners happen later and are caught by their own handlers.
            Log.w(TAG, "Age signals setup failed", e);
            sendError("setup_error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Only a null argument becomes "unknown". A null getMessage() inside the callers'
     * concatenations arrives as the text "null".
     */
    private static void sendError(String message) {
        try {
            com.unity3d.player.UnityPlayer.UnitySendMessage(
                    UNITY_CALLBACK_OBJECT,
                    "OnAgeSignalsError",
                    message == null ? "unknown" : message
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to send error to Unity", e);
        }
    }
}
