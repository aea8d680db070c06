/*
 * Confirms under Robolectric that the application object created from the manifest is an
 * MSM3MultiDexApplication, so that class can be instantiated.
 */
package com.ralriren.msm3multidexapplication;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSM3MultiDexApplicationTest {

    @Test
    public void theManifestsApplicationClassStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MSM3MultiDexApplication);
    }
}
