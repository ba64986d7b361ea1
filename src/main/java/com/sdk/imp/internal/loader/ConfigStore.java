/*
 * Wraps one private SharedPreferences file chosen by name: each write opens its own editor and
 * applies it, so the value is readable at once while the disk write happens later, and each read
 * goes straight to the file's values with the caller's default.
 */
package com.sdk.imp.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SharedPreferences file behind MultiProcessPreferences; only the provider touches it.
 */
final class ConfigStore {
    private final SharedPreferences preferences;

    ConfigStore(Context context, String name) {
        // MODE_PRIVATE keeps the file to this app; the platform hands back the same instance for
        // the same name within a process.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void remove(String key) {
        // apply() returns before the disk write and reports no failure; the change is visible to
        // reads at once.
        preferences.edit().remove(key).apply();
    }

    void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    boolean contains(String key) {
        return preferences.contains(key);
    }

    Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
