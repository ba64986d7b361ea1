/*
 * Turns an ad click into an action: opening the app market, opening a browser URL, launching an
 * installed app with a deep link, or showing an in-app web page. handle picks the click URL from
 * the ad's ctype. When that URL matches one of four BrowserScheme forms, handle rewrites the ad's
 * ctype and URLs from the scheme's query parameters, then calls open. open dispatches on ctype. A
 * market URL that is not already a details link for the ad's package is resolved in the background
 * by ResourceLoader, and successful resolutions are remembered in resolvedUrls. Failed or
 * mismatched resolutions are reported as click_failed and fall back to the package's details page.
 */
package com.sdk.imp.click;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.sdk.impression.PicksLoadingActivity;
import com.sdk.imp.scheme.BrowserScheme;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.ClickContext;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.webview.MarketAppWebActivity;
import com.sdk.utils.IntentUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.internal.ResourceLoader;

import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;

public final class ClickHandler {
    /**
     * Maps an original click URL to the market details URL it resolved to, so a repeat click opens
     * the market without loading again. It is written from the ResourceLoader callback and read in
     * openMarketUrl without locking.
     */
    static HashMap<String, String> resolvedUrls = new HashMap<>();

    /**
     * The schemes checked in handle. The loop stops at the first match, so each click gets at most
     * one rewrite.
     */
    private static final EnumSet<BrowserScheme> clickTypes = EnumSet.of(
            BrowserScheme.OPEN_APP_MARKET, BrowserScheme.OPEN_NATIVE_BROWSER,
            BrowserScheme.FOLLOW_DEEP_LINK_WITH_FALLBACK, BrowserScheme.US_DEEP_LINK
    );

    public final static void handle(Context context, String posId, AdInfo adInfo) {
        handle(context, posId, adInfo, null);
    }

    /**
     * openUrlCallback runs once open returns. It is not called when the URL is empty or when
     * parsing throws.
     */
    public final static void handle(Context context, String posId, AdInfo adInfo, ClickCallback openUrlCallback) {
        if (adInfo == null) {
            return;
        }

        String clickUrl = "";
        final int ctype = adInfo.getCtype();
        // ctype 1 to 3 use curl, and ctype 4 prefers the deep link durl and falls back to curl.
        // Any other ctype leaves the URL empty, and the click is dropped below.
        switch (ctype) {
            case 1:
            case 2:
            case 3:
                clickUrl = adInfo.getCurl();
                break;

            case 4:
                clickUrl = adInfo.getDurl();
                if (TextUtils.isEmpty(clickUrl)) {
                    clickUrl = adInfo.getCurl();
                }
                break;
        }

        if (TextUtils.isEmpty(clickUrl)) {
            Logger.logWarning();
            return;
        }

        try {
            final Uri parsedUrl = Uri.parse(clickUrl);
            for (BrowserScheme browserScheme : clickTypes) {
                if (browserScheme.matches(parsedUrl)) {
                    // Market scheme: the URL itself is kept as curl, with ctype 1.
                    if (browserScheme == BrowserScheme.OPEN_APP_MARKET) {
                        adInfo.setCtype(1);
                        adInfo.setCurl(clickUrl);
                    } else if (browserScheme == BrowserScheme.OPEN_NATIVE_BROWSER) {
                        // Native browser scheme: ctype becomes 2, and curl becomes the url query
                        // parameter when one is present. Otherwise curl keeps its old value.
                        adInfo.setCtype(2);
                        String nativeBrowserUrl = "";
                        try {
                            nativeBrowserUrl = parsedUrl.getQueryParameter("url");
                        } catch (UnsupportedOperationException e) {
                            "Could not handle url: ".concat(String.valueOf(parsedUrl));
                            Logger.logError();
                        }

                        if (!TextUtils.isEmpty(nativeBrowserUrl)) {
                            adInfo.setCurl(nativeBrowserUrl);
                        }
                    } else if (browserScheme == BrowserScheme.FOLLOW_DEEP_LINK_WITH_FALLBACK) {
                        // Both deep link schemes set ctype 4 and store the link in durl, read from
                        // primaryUrl or link respectively. curl is left unchanged for the market
                        // fallback in open.
                        adInfo.setCtype(4);
                        String deepLink = "";
                        try {
                            deepLink = parsedUrl.getQueryParameter("primaryUrl");
                        } catch (UnsupportedOperationException e) {
                            "Could not handle url: ".concat(String.valueOf(parsedUrl));
                            Logger.logError();
                        }

                        if (!TextUtils.isEmpty(deepLink)) {
                            adInfo.setDurl(deepLink);
                        }
                    } else if (browserScheme == BrowserScheme.US_DEEP_LINK) {
                        adInfo.setCtype(4);
                        String deepLink = "";
                        try {
                            deepLink = parsedUrl.getQueryParameter("link");
                        } catch (UnsupportedOperationException e) {
                            "Could not handle url: ".concat(String.valueOf(parsedUrl));
                            Logger.logError();
                        }

                        if (!TextUtils.isEmpty(deepLink)) {
                            adInfo.setDurl(deepLink);
                        }
                    }

                    break;
                }
            }
        } catch (Exception e) {
            // Any exception while parsing or rewriting ends the click without opening anything or
            // calling the callback.
            e.printStackTrace();
            return;
        }

        open(context, posId, adInfo);

        if (openUrlCallback != null) {
            openUrlCallback.onDone();
        }
    }

    public interface ClickCallback {
        void onDone();
    }

    private static boolean isDetailsUrl(String url, AdInfo adInfo) {
        // A details URL whose id parameter is the ad's package.
        return !TextUtils.isEmpty(url) && adInfo != null && url.contains("details?id=")
                && TextUtils.equals(adInfo.getPkg(), Uri.parse(url).getQueryParameter("id"));
    }

    /**
     * Load market url
     *
     * @param context Context
     * @param url     url leading to google market
     */
    private static void openMarketUrl(final Context context, final String url, final AdInfo adInfo, final String posId) {
        // The URL is tried in this order: a direct market URL, then a cached resolution, then a
        // background resolve.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (IntentUtils.isMarketUrl(url)) {
            if (isDetailsUrl(url, adInfo)) {
                IntentUtils.openMarket(url, context, adInfo);
                // 上报日志
                AdEventReporter.reportEvent("url_redirected", adInfo, posId);
            } else {
                // 处理不了的 market 链接，上报制定错误类型，前往详情页
                reportClickFailure(10, url, 0, adInfo, posId);
                // A market link for another package or page is reported with code 10 and a
                // response time of 0, and the ad's own details page opens instead.
                IntentUtils.openMarket("market://details?id=" + adInfo.getPkg(), context, adInfo);
            }

            return;
        }

        // resolvedUrls holds only details URLs for the ad's package, so a market hit here opens
        // directly.
        String cachedUrl = resolvedUrls.get(url);
        if (IntentUtils.isMarketUrl(cachedUrl)) {
            IntentUtils.openMarket(cachedUrl, context, adInfo);
            // 上报日志
            AdEventReporter.reportEvent("url_redirected", adInfo, posId);
            return;
        }

        // The loading screen is shown only while the keyguard is not restricting input.
        showLoading(context);

        // startTime times the resolve, and the elapsed milliseconds are reported as rt.
        final long startTime = System.currentTimeMillis();
        new ResourceLoader(url, new ResourceLoader.ResourceLoadListener() {
            @Override
            public void onLoaded(AdReporter error) {
                // A null result ends the click without opening anything.
                if (error == null) {
                    return;
                }

                new StringBuilder("onGetGooglePlayUrl: url = ").append(error.url);
                new StringBuilder("onGetGooglePlayUrl: error = ").append(error.errorCode);

                String finalUrl = error.url;
                final boolean unlocked = isUnlocked(context);
                final long responseTime = System.currentTimeMillis() - startTime;
                if (!IntentUtils.isMarketUrl(finalUrl)) {
                    reportClickFailure(error.errorCode, finalUrl, responseTime, adInfo, posId);
                    finalUrl = "market://details?id=" + adInfo.getPkg();
                } else if (isDetailsUrl(finalUrl, adInfo)) {
                    String responseTimeStr = String.valueOf(responseTime);
                    final HashMap<String, String> stringStringHashMap = new HashMap<>();
                    stringStringHashMap.put("rt", responseTimeStr);
                    // 上报日志
                    AdEventReporter.reportEvent("url_redirected", adInfo, posId, stringStringHashMap);

                    // 缓存 resolve 后到市场详情链接
                    resolvedUrls.put(url, finalUrl);
                } else {
                    reportClickFailure(10, finalUrl, responseTime, adInfo, posId);

                    finalUrl = "market://details?id=" + adInfo.getPkg();
                }

                // The market is opened in all three cases.
                IntentUtils.openMarket(finalUrl, context, adInfo);
            }
        }).start();
    }

    /**
     * 是否成功解锁屏幕
     *
     * @param context Context
     */
    public static boolean isUnlocked(Context context) {

        // Returns false at once while the keyguard restricts input. Otherwise it launches the
        // loading activity and returns that activity's static unlocked flag as it reads right
        // after the launch call.
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = (null != mKeyguardManager) && mKeyguardManager.inKeyguardRestrictedInputMode();
        if (isLocked) {
            return false;
        }

        PicksLoadingActivity.launch(context);

        return PicksLoadingActivity.unlocked;

    }

    /**
     * Reports click_failed with rt in milliseconds and re as the error code. For a non-empty URL
     * it also adds ru: the URL's UTF-8 bytes in unwrapped Base64, then URL-encoded so that + / =
     * survive as a query value. If encoding throws, the event is still sent without ru.
     */
    private static void reportClickFailure(int errorCode, String finalUrl, long responseTime, AdInfo adCampaignInfo, String posId) {
        String responseTimeStr = String.valueOf(responseTime);
        String errorCodeStr = String.valueOf(errorCode);
        final HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("rt", responseTimeStr);
        stringStringHashMap.put("re", errorCodeStr);

        try {
            if (!TextUtils.isEmpty(finalUrl)) {
                String encodeToString = Base64.encodeToString(finalUrl.getBytes("UTF-8"), Base64.NO_WRAP);
                encodeToString = URLEncoder.encode(encodeToString, "UTF-8");
                stringStringHashMap.put("ru", encodeToString);
            }
        } catch (Exception e) {
            new StringBuilder("onGetGooglePlayUrl: e = ").append(e.getMessage());
        }

        // 上报日志
        AdEventReporter.reportEvent("click_failed", adCampaignInfo, posId, stringStringHashMap);
    }

    private static void showLoading(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = (null != mKeyguardManager) && mKeyguardManager.inKeyguardRestrictedInputMode();
        if (!isLocked) {
            //加载广告
            PicksLoadingActivity.show(context);
        }
    }

    /**
     * A null context ends silently, but adInfo must not be null. ctype 4 opens the installed app
     * with durl, or goes to the market with curl when the package is absent. ctype 3 and any other
     * value show curl in MarketAppWebActivity, titled by the ad's title or, when that is empty, by
     * its description.
     */
    public static void open(Context ctx, String posId, AdInfo adInfo) {
        if (ctx == null) {
            return;
        }

        final ClickContext context = new ClickContext(ctx);
        if (adInfo.getCtype() == 1) {
            openMarketUrl(context, adInfo.getCurl(), adInfo, posId);
        } else if (adInfo.getCtype() == 2) {
            IntentUtils.openUrl(context, adInfo.getCurl());
        } else if (adInfo.getCtype() == 4) {
            if (IntentUtils.isAppInstalled(context, adInfo.getPkg())) {
                IntentUtils.openApp(context, adInfo.getPkg(), adInfo.getDurl());
            } else {
                openMarketUrl(context, adInfo.getCurl(), adInfo, posId);
            }
        } else {
            String title = adInfo.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = adInfo.getDesc();
            }
            MarketAppWebActivity.start(context, adInfo.getCurl(), title);
        }
    }
}
