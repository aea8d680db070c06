package com.ralriren.start;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;


import com.ralriren.agesignals.AgeSignalsHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (the Android host): the application is created from the manifest as
 * Android creates it, then each host drives its part. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[app] started " + app.getClass().getName());
        unity();
    }

    /** Unity's part: the game asks for the player's age signals and receives the answer as Unity messages. */
    private void unity() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AgeSignalsHelper.requestAgeSignals();
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        UnityPlayer.currentActivity = null;
        AgeSignalsHelper.requestAgeSignals();
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("[unity] " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
        }
    }
}
