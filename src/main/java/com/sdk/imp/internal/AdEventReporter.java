package com.sdk.imp.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sdk.ad.AdListener;
import com.sdk.ad.LoadPolicy;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.HttpClient;

import java.util.Map;

/**
 * Sends what happened to a served ad (loaded, abandoned, shown, clicked, ...) to the ad server's
 * /report, and fires the ad's own tracking URLs. Every send is fire and forget.
 */
public final class AdEventReporter {

    private AdEventReporter() {
    }

    /**
     * pos is the placement, or for some events the URL the event concerns.
     */
    public static void reportEvent(String event, AdInfo adInfo, String pos) {
        reportEvent(event, adInfo, pos, null);
    }

    /**
     * params, when given, are sent as further query parameters.
     */
    public static void reportEvent(String event, AdInfo adInfo, String pos, Map<String, String> params) {
        String server = AdConfig.getServerUrl();
        if (TextUtils.isEmpty(server) || adInfo == null) {
            return;
        }
        Uri.Builder builder = Uri.parse(server).buildUpon().appendPath("report")
                .appendQueryParameter("event", event)
                .appendQueryParameter("posid", pos == null ? "" : pos)
                .appendQueryParameter("adid", String.valueOf(adInfo.getAdid()))
                .appendQueryParameter("pkg", adInfo.getPkg() == null ? "" : adInfo.getPkg());
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        HttpClient.get(builder.build().toString());
    }

    /**
     * An ad taken for the placement (policy null or NORMAL) or dropped from it (ABANDON).
     */
    public static void reportAdEvent(String pos, AdInfo adInfo, LoadPolicy policy) {
        reportEvent(policy == LoadPolicy.ABANDON ? "abandon" : "load", adInfo, pos);
    }

    /**
     * The ad was shown: its shown count (the one MarketResponse.filterAds caps with imp) grows.
     */
    public static void reportImpression(String pos, AdInfo adInfo, AdListener listener) {
        if (adInfo == null) {
            return;
        }
        AdConfig.addAdShownCount(adInfo.getAdid(), adInfo.getEday());
        adInfo.setShowCount(adInfo.getShowCount() + 1);
        reportEvent("impression", adInfo, pos);
    }

    public static void reportTracking(String url) {
        if (!TextUtils.isEmpty(url)) {
            HttpClient.get(url);
        }
    }
}
