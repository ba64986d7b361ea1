/*
 * Checks that Cocos2dxPrefsManager reads boolean, int and string values from the
 * "Cocos2dxPrefsFile" preferences, and returns the caller's default for keys that were never
 * stored.
 */
package com.jz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPrefsManagerTest {
    @Test
    public void readsStoredValuesAndDefaultsForAbsentKeys() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The values are written through the activity's own preferences under the file name the
        // manager reads, and commit writes them synchronously so the reads below see them.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("music", true).putInt("level", 12).putString("name", "bubbles").commit();

        assertTrue(Cocos2dxPrefsManager.getBooleanValue("music", false));
        assertEquals(12, Cocos2dxPrefsManager.getIntegerValue("level", 0));
        assertEquals("bubbles", Cocos2dxPrefsManager.getStringValue("name", "x"));

        // "sound", "score" and "player" were never written, so each read returns the default
        // passed in.
        assertFalse(Cocos2dxPrefsManager.getBooleanValue("sound", false));
        assertEquals(7, Cocos2dxPrefsManager.getIntegerValue("score", 7));
        assertEquals("none", Cocos2dxPrefsManager.getStringValue("player", "none"));
    }
}
