package com.sdk.imp.internal.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sdk.ad.SdkManager;

/**
 * The SDK's settings, kept through MultiProcessPreferences with SdkManager's context. Without a
 * context nothing is stored and every read gives its default.
 */
public final class AdConfig {
    private static final String SERVER_URL = "com.sdk.ad.SERVER_URL";
    private static final String EU_USER = "eu_user";
    private static final String PERSONALIZATION_ENABLED = "personalization_enabled";
    private static final String ADVERTISING_ID = "advertising_id";
    private static final String NEED_PREPARE_WEBVIEW = "need_prepare_webview_";
    private static final String SHOWN_COUNT = "shown_count_";

    private AdConfig() {
    }

    private static MultiProcessPreferences.Editor editor() {
        return MultiProcessPreferences.getEditor(SdkManager.getContext());
    }

    /**
     * The ad server's address, from the manifest's meta-data com.sdk.ad.SERVER_URL; null when it
     * can't be read.
     */
    public static String getServerUrl() {
        Context context = SdkManager.getContext();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void setEuUser(boolean euUser) {
        editor().putBoolean(EU_USER, euUser);
    }

    public static boolean isEuUser() {
        return editor().getBoolean(EU_USER, false);
    }

    public static void setPersonalizationEnabled(boolean enabled) {
        editor().putBoolean(PERSONALIZATION_ENABLED, enabled);
    }

    public static boolean isPersonalizationEnabled() {
        return editor().getBoolean(PERSONALIZATION_ENABLED, true);
    }

    public static void setAdvertisingId(String advertisingId) {
        editor().putString(ADVERTISING_ID, advertisingId);
    }

    public static String getAdvertisingId() {
        return editor().getString(ADVERTISING_ID, "");
    }

    public static void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public static long getLong(String key, long defValue) {
        return editor().getLong(key, defValue);
    }

    /**
     * Whether the placement's banner renders as soon as its ads arrive (true, the default) or
     * waits until the banner view is attached.
     */
    public static boolean needPrepareWebView(String posId) {
        return editor().getBoolean(NEED_PREPARE_WEBVIEW + posId, true);
    }

    /**
     * How often the ad was shown in its campaign, the one that ends at eday: a new campaign of
     * the same ad counts from 0.
     */
    public static int getAdShownCount(int adid, long eday) {
        return editor().getInt(SHOWN_COUNT + adid + "_" + eday, 0);
    }

    public static void addAdShownCount(int adid, long eday) {
        editor().putInt(SHOWN_COUNT + adid + "_" + eday, getAdShownCount(adid, eday) + 1);
    }

    /**
     * Drops the placement's cached ads whose time is up, before a request may read the cache.
     */
    public static void removeExpiredAds(String posId) {
        AdRecords.removeExpired(SdkManager.getContext(), posId);
    }
}
