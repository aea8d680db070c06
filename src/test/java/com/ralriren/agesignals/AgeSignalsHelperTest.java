/*
 * Checks that AgeSignalsHelper.requestAgeSignals reports failures to Unity as messages recorded in
 * UnityPlayer.sentMessages, each an array of receiver object, method name and text. Both tests set
 * UnityPlayer.currentActivity first: one sets a started Robolectric activity, so the age check
 * itself runs and fails; the other sets null, so setup fails.
 */
package com.ralriren.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsHelperTest {

    @Before
    public void clearUnity() {
        // sentMessages is static, so it is cleared before each test; otherwise the exact size
        // checks would also count messages left by the other test.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void withoutPlayTheCheckReachesUnityAsItsOwnError() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        AgeSignalsHelper.requestAgeSignals();
        // The error comes back asynchronously, so the loop drains the main looper and sleeps 50 ms
        // up to 100 times, about 5 seconds, and stops at the first message.
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] message = UnityPlayer.sentMessages.get(0);
        assertEquals("AgeSignalsReceiver", message[0]);
        assertEquals("OnAgeSignalsError", message[1]);
        assertTrue(message[2], message[2].startsWith("age_signals_error:"));
    }

    @Test
    public void withoutAnActivityTheCheckReportsASetupError() {
        UnityPlayer.currentActivity = null;

        // No looper is idled before the assertions, so the setup error must be recorded during
        // this call.
        AgeSignalsHelper.requestAgeSignals();

        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals("OnAgeSignalsError", UnityPlayer.sentMessages.get(0)[1]);
        assertTrue(UnityPlayer.sentMessages.get(0)[2].startsWith("setup_error:NullPointerException:"));
    }
}
