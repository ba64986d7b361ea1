package com.sdk.imp.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sdk.ad.Events;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.utils.HttpClient;

import java.util.Map;

/**
 * Sends the SDK's load and show events to the ad server's /report, and holds the outcome of a
 * page or resource load: an error code (0 when it worked) and the URL it ended at.
 */
public final class AdReporter {
    public int errorCode;
    public String url;

    public AdReporter(int errorCode, String url) {
        this.errorCode = errorCode;
        this.url = url;
    }

    public static void report(Events.EventType eventType, String posId, int code, long duration) {
        report(eventType, posId, code, duration, null);
    }

    /**
     * Fire and forget; nothing is sent while the server's address is unknown.
     */
    public static void report(Events.EventType eventType, String posId, int code, long duration, Map<String, String> extras) {
        String server = AdConfig.getServerUrl();
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Uri.Builder builder = Uri.parse(server).buildUpon().appendPath("report")
                .appendQueryParameter("type", eventType.name())
                .appendQueryParameter("posid", posId)
                .appendQueryParameter("code", String.valueOf(code))
                .appendQueryParameter("duration", String.valueOf(duration));
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        HttpClient.get(builder.build().toString());
    }
}
