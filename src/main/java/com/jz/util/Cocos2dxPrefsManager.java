/*
 * Read-only typed getters over the private SharedPreferences file named Cocos2dxPrefsFile, each
 * returning the caller's default when the key is absent or no preferences object exists.
 */
package com.jz.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.javascript.AppActivity;

public class Cocos2dxPrefsManager {

    private static String name = "Cocos2dxPrefsFile";
    /**
     * Opened once when the class is first used, so AppActivity.getContext() must already return a
     * context by the time any getter is called.
     */
    private static SharedPreferences sharedPreferences = AppActivity.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static int getIntegerValue(String key, int defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static String getStringValue(String key, String defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }
}
