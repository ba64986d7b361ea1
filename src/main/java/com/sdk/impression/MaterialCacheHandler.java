/*
 * Gives a VAST ad's VastModel from the cache when a fresh copy exists, or else parses the VAST XML
 * in the background and caches the result. MaterialLoader passes it to CacheStore.get, and
 * onLoaded picks between the cached model and a new parse. The parser answers through onSuccess or
 * onFailure, and CacheStore.put reports back through onResult. Each outcome goes on to the
 * VastCallback and is reported to the AdLoader, with times measured from
 * MaterialLoader.loadStartTime.
 */
package com.sdk.impression;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.ad.AdLoader;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.Events;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.cache.CacheStore;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.NetworkUtil;

import java.io.InputStream;

final class MaterialCacheHandler implements CacheStore.CacheCallback, CacheStore.CacheListener, VastParser.ParseCallback {

    final AdLoader adLoader;
    final AdInfo adInfo;
    final MaterialLoader.VastCallback callback;
    final Context context;
    final String xml;
    final String cacheKey;

    MaterialCacheHandler(AdLoader adLoader, AdInfo adInfo, MaterialLoader.VastCallback callback, Context context, String xml, String cacheKey) {
        this.adLoader = adLoader;
        this.adInfo = adInfo;
        this.callback = callback;
        this.context = context;
        this.xml = xml;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onSuccess(VastModel vastModel) {
        adLoader.reportEvent(Events.EventType.PARSE_SUCCESS, 0, (System.currentTimeMillis() - MaterialLoader.loadStartTime));

        vastModel.bindAd(adInfo);
        // A freshly parsed model is marked not cached, which sets it apart from one restored in
        // onLoaded, and it is handed to the callback right after the put call.
        vastModel.setCached(false);
        CacheStore.put(cacheKey, vastModel, this);
        callback.onSuccess(vastModel);
    }

    @Override
    public void onFailure(VastModel vastModel, ErrorCode errorCode, int error) {
        String url = vastModel != null ? vastModel.getVideoUrl(context) : null;
        if (vastModel != null) {
            VastEventTracker.fireErrorUrls(vastModel, error);
        }
        adLoader.reportVideoEvent(Events.EventType.PARSE_FAIL, errorCode.getCode(), (System.currentTimeMillis() - MaterialLoader.loadStartTime), 0, url);
        callback.onError(errorCode);
    }

    @Override
    public void onResult(String cacheKey, int code) {
        if (code == 1) {
            // Only on code 1 is the current time stored under the key's md5, giving the saved
            // entry a write time.
            AdConfig.putLong(CommonUtils.md5(cacheKey), System.currentTimeMillis());
        }
    }

    @Override
    public void onLoaded(String cacheKey, InputStream is) {
        if (is != null && !TextUtils.isEmpty(cacheKey)) {
            Object cached = MediaUtil.deserialize(is);
            if (cached instanceof VastModel) {
                VastModel vastModel = (VastModel) cached;
                // A null stream, an empty key, a payload that is not a VastModel, or a model
                // judged expired all fall through to removing the entry and parsing again.
                boolean expired = VastModel.isOlderThanOneHour(cacheKey);
                new StringBuilder("vast:model has expired:").append(expired).append(",key =").append(CommonUtils.md5(cacheKey));
                if (!expired) {
                    // A cache hit reports both start and success with zero time, so hits and fresh
                    // parses emit the same event sequence.
                    adLoader.reportEvent(Events.EventType.PARSE_START, 0, 0);
                    adLoader.reportEvent(Events.EventType.PARSE_SUCCESS, 0, 0);

                    vastModel.setCached(true);
                    vastModel.bindAd(adInfo);
                    callback.onSuccess(vastModel);
                    return;
                }
            }
        }

        new StringBuilder("vast:to remove this key:").append(CommonUtils.md5(cacheKey));
        CacheStore.remove(cacheKey);

        // Unless kind is 80, autoplay without Wi-Fi fails with NOT_WIFI_ERROR and event code 100
        // before any parsing.
        if (adInfo.getKind() != 80
                && adLoader.isAutoPlayEnabled()
                && !NetworkUtil.isWifiConnected(context)) {
            callback.onError(ErrorCode.NOT_WIFI_ERROR);
            adLoader.reportEvent(Events.EventType.PARSE_FAIL, 100, 0);
        } else {
            adLoader.reportEvent(Events.EventType.PARSE_START, 0, 0);

            VastParser vastParser = new VastParser();
            vastParser.setLoader(adInfo);
            String xmlContent = xml;
            vastParser.reportParseStart();
            // Parsing runs off the calling thread, with this handler as the ParseCallback that
            // receives the result.
            BackgroundExecutor.execute(new XmlParseTask(vastParser, xmlContent, this));
        }
    }
}
