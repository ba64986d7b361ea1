package com.sdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.internal.InstalledPackages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * String checks on ad fields, the installed-app check, and the intents that open the market, the
 * browser or an installed app.
 */
public class IntentUtils {
    private static final String MARKET_DETAILS_PAGE = "https://play.google.com/store/apps/details?id=";

    private IntentUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * "true" or "1" is true, "false" or "0" is false (case ignored); anything else gives def.
     */
    public static boolean getBoolean(String value, boolean def) {
        if (isEmpty(value)) {
            return def;
        }
        String v = value.trim();
        if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
            return false;
        }
        return def;
    }

    /**
     * A tact is the ad's targeting: empty, or a JSON object whose fields (sday, eday, imp, app)
     * are read where they apply. Anything else is not valid.
     */
    public static boolean isValidTact(String tact) {
        if (isEmpty(tact)) {
            return true;
        }
        try {
            new JSONObject(tact);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without checkDownloads every tact is allowed. With it, a tact naming apps in its "app" list
     * is allowed only while one of those apps is installed; a tact naming none is allowed.
     */
    public static boolean isAllowedTact(String tact, boolean checkDownloads) {
        if (!checkDownloads || isEmpty(tact)) {
            return true;
        }
        try {
            JSONArray apps = new JSONArray(new JSONObject(tact).optString("app", "[]"));
            if (apps.length() == 0) {
                return true;
            }
            for (int i = 0; i < apps.length(); i++) {
                if (isAppInstalled(null, apps.optString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A tact that is no JSON object names no apps.
            return true;
        }
        return false;
    }

    /**
     * Whether the package is installed, from the list InstalledPackages keeps (it reads the
     * installed packages through the SDK's own context).
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        if (isEmpty(pkg)) {
            return false;
        }
        List<String> names = InstalledPackages.getInstance().getInstalledPackageNames();
        return names != null && names.contains(pkg);
    }

    public static boolean isMarketUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("market://") || lower.matches("https?://play\\.google\\.com/store/apps/details\\?id=.*");
    }

    /**
     * Where a followed redirect chain stops: a market URL, or any URL that is not http(s), which
     * only an app can open.
     */
    public static boolean isTargetUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        if (isMarketUrl(url)) {
            return true;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /**
     * Opens the market URL in the market app; without one, the ad's details page in the browser.
     */
    public static void openMarket(String url, Context context, AdInfo adInfo) {
        if (isEmpty(url) || context == null) {
            return;
        }
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))) && adInfo != null && !isEmpty(adInfo.getPkg())) {
            openUrl(context, MARKET_DETAILS_PAGE + adInfo.getPkg());
        }
    }

    public static void openUrl(Context context, String url) {
        if (isEmpty(url) || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        start(context, intent);
    }

    /**
     * Opens the installed app at its deep link, or at its launcher activity when there is no deep
     * link.
     */
    public static void openApp(Context context, String pkg, String deepLink) {
        if (context == null || isEmpty(pkg)) {
            return;
        }
        Intent intent;
        if (isEmpty(deepLink)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.setPackage(pkg);
        }
        start(context, intent);
    }

    /**
     * The context (ClickHandler's ClickContext) gives the intent a new task when it needs one.
     */
    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
