/*
 * Builds an ad request URL from the loader's settings, fetches it in the background and turns the
 * answer into a CommonUtils result. load() moves the work to send(), whose HTTP callback either
 * parses the reply or falls back to loadFromCache(). Both success paths pass through
 * deliverFiltered(), and every outcome ends in deliver(), which posts onSuccess or onFailure to
 * the main thread. The fields are read when send() runs on the background thread, so set them
 * before calling load().
 */
package com.sdk.imp.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sdk.ad.ErrorCode;
import com.sdk.ad.Events;
import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.internal.loader.AdRecords;
import com.sdk.impression.CommonUtils;
import com.sdk.impression.MarketResponse;
import com.sdk.impression.MediaUtil;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.HttpClient;
import com.sdk.utils.MainThreadHelper;
import com.sdk.utils.internal.advertising.AdvertisingIdHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One request for a placement's ad list. The ad server is asked first; its ads are kept in the
 * AdRecords cache, which answers while the server can't be reached. The listener hears the
 * filtered ads (never an empty list) or an error code, on the main thread.
 */
public final class AdLoader {

    /**
     * deliver() picks onSuccess when the result's getAppList() is not null and onFailure
     * otherwise.
     */
    public interface AdRequestListener {
        void onSuccess(CommonUtils response);

        void onFailure(CommonUtils response);
    }

    /**
     * The server answered, but with no ad for the placement.
     */
    public static final int NO_AD = 124;

    private final String posId;
    /**
     * Defaults used when no setter is called: num=10, mode=1, pagesize=1, and preload=0 below.
     */
    private int requestCount = 10;
    private int requestMode = 1;
    private int pageSize = 1;
    private boolean preload;
    private Map<String, String> extras;
    private AdRequestListener listener;

    public AdLoader(String posId) {
        this.posId = posId;
    }

    /**
     * How many ads the server is asked for.
     */
    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void enablePreload() {
        this.preload = true;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setListener(AdRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; the request and any cache read run on BackgroundExecutor.
     */
    public void load() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /**
     * With the defaults, the query starts posid=<posId>&num=10&pagesize=1&mode=1&preload=0. Extras
     * are appended after the fixed parameters, and Uri.Builder adds rather than replaces, so an
     * extra named num sends num twice.
     */
    private String buildUrl(String server) {
        Uri.Builder builder = Uri.parse(server).buildUpon().appendPath("ads")
                .appendQueryParameter("posid", posId)
                .appendQueryParameter("num", String.valueOf(requestCount))
                .appendQueryParameter("pagesize", String.valueOf(pageSize))
                .appendQueryParameter("mode", String.valueOf(requestMode))
                .appendQueryParameter("preload", preload ? "1" : "0")
                .appendQueryParameter("aid", AdvertisingIdHelper.getInstance().getAdvertisingId())
                .appendQueryParameter("channel", SdkManager.getChannel() == null ? "" : SdkManager.getChannel())
                .appendQueryParameter("eu", AdConfig.isEuUser() ? "1" : "0")
                .appendQueryParameter("personalized", AdConfig.isPersonalizationEnabled() ? "1" : "0");
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Runs off the main thread.
     */
    private void send() {
        String server = AdConfig.getServerUrl();
        // With no server configured the request counts as NETWORK_URL_ERROR (111) and goes
        // straight to the cache, with no net-failure report.
        if (TextUtils.isEmpty(server)) {
            loadFromCache(ErrorCode.NETWORK_URL_ERROR.getCode());
            return;
        }
        // start times the round trip that is reported with each LOAD_PICKS_NET_* event.
        final long start = System.currentTimeMillis();
        HttpClient.fetch(buildUrl(server), new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, ErrorCode errorCode) {
                AdReporter.report(Events.EventType.LOAD_PICKS_NET_FAIL, posId, errorCode.getCode(), System.currentTimeMillis() - start);
                loadFromCache(errorCode.getCode());
            }

            @Override
            public void onResponse(int statusCode, InputStream body, String encoding, int contentLength) {
                if (statusCode != 200) {
                    // Non-200 statuses become codes above 9000, e.g. a 404 is reported and, if the
                    // cache is empty, delivered as 9404.
                    int code = 9000 + statusCode;
                    AdReporter.report(Events.EventType.LOAD_PICKS_NET_FAIL, posId, code, System.currentTimeMillis() - start);
                    loadFromCache(code);
                    return;
                }
                MediaUtil record = new MediaUtil();
                MarketResponse response = MarketResponse.parse(posId, HttpClient.readString(body, encoding), record);
                // A parse failure or a server-reported error code is delivered as is, without
                // trying the cache. Only transport failures and non-200 statuses fall back to
                // cached ads.
                if (response == null || record.errorCode != 0) {
                    // A null parse with no recorded error still fails, as UNKNOWN_ERROR (100).
                    int code = record.errorCode != 0 ? record.errorCode : ErrorCode.UNKNOWN_ERROR.getCode();
                    AdReporter.report(Events.EventType.LOAD_PICKS_NET_FAIL, posId, code, System.currentTimeMillis() - start);
                    deliver(new CommonUtils(code));
                    return;
                }
                // A successful reply without ads gives NO_AD (124) and leaves the cached list
                // untouched.
                if (!response.isSuccess() || response.getAds().isEmpty()) {
                    AdReporter.report(Events.EventType.LOAD_PICKS_NET_FAIL, posId, NO_AD, System.currentTimeMillis() - start);
                    deliver(new CommonUtils(NO_AD));
                    return;
                }
                // Saved before filtering, so the cache holds the full server list and filtering is
                // redone on each later cache read.
                AdRecords.save(SdkManager.getContext(), posId, response.getAds());
                AdReporter.report(Events.EventType.LOAD_PICKS_NET_SUCCESS, posId, 0, System.currentTimeMillis() - start);
                deliverFiltered(response.getAds());
            }
        });
    }

    /**
     * The server failed (code): the placement's cached ads that are still valid answer instead.
     */
    private void loadFromCache(int code) {
        long start = System.currentTimeMillis();
        List<AdInfo> ads = AdRecords.load(SdkManager.getContext(), posId);
        // An empty cache passes the server's code on, so the listener learns why the network
        // failed rather than just that nothing was cached.
        if (ads.isEmpty()) {
            AdReporter.report(Events.EventType.LOAD_PICKS_CACHE_FAIL, posId, code, System.currentTimeMillis() - start);
            deliver(new CommonUtils(code));
            return;
        }
        AdReporter.report(Events.EventType.LOAD_PICKS_CACHE_SUCCESS, posId, 0, System.currentTimeMillis() - start);
        deliverFiltered(ads);
    }

    private void deliverFiltered(List<AdInfo> ads) {
        // ads is checked after filterAds(ads, true), so whatever that call leaves in the list
        // decides between success and NO_AD, even when the fetch itself succeeded.
        MarketResponse.filterAds(ads, true);
        deliver(ads.isEmpty() ? new CommonUtils(NO_AD) : new CommonUtils(ads));
    }

    private void deliver(final CommonUtils result) {
        // The listener is read once, when the result is ready; if none is set, the result is
        // dropped without any callback.
        final AdRequestListener target = listener;
        if (target == null) {
            return;
        }
        // Callbacks run on the main thread whichever thread finished the request, so listeners may
        // touch views directly.
        MainThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (result.getAppList() != null) {
                    target.onSuccess(result);
                } else {
                    target.onFailure(result);
                }
            }
        });
    }
}
