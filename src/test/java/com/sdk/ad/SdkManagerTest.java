/*
 * Checks that SdkManager.start on the application stores the EU and personalization flags where
 * AdConfig reads them and registers a ScreenStateReceiver for ACTION_SCREEN_OFF. Since start
 * completes asynchronously, the test polls for both before asserting.
 */
package com.sdk.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.utils.internal.ScreenStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    @Test
    public void startStoresTheFlagsThroughTheProviderAndRegistersTheScreenReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkManager.start(app, true, false);
        boolean registered = false;
        // Polls at most 200 times at 10 ms; registered is OR-ed, so a receiver once seen stays
        // counted, and the loop ends early only when the receiver is found and isInitialized is
        // true.
        for (int i = 0; i < 200 && !(registered && SdkManager.isInitialized()); i++) {
            Thread.sleep(10);
            for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(app).getRegisteredReceivers()) {
                registered |= wrapper.broadcastReceiver instanceof ScreenStateReceiver
                        && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
            }
        }
        assertTrue(registered);
        assertTrue(SdkManager.isInitialized());
        // The opposite of the defaults: only values stored through the provider read back so.
        assertTrue(AdConfig.isEuUser());
        assertFalse(AdConfig.isPersonalizationEnabled());
    }
}
