/*
 * Turns an AdInfo into downloaded media and holds helpers that the VAST callbacks share.
 * loadMaterial accepts only style 3 ads: it decodes their VAST from base64 and starts a cache
 * lookup through MaterialCacheHandler, which leads on to VastCallbackHandler. downloadNext fetches
 * extra resources one after another, and notifyError delivers failures on the main thread. Both
 * start times are static, shared by every load and reset at the start of each.
 */
package com.sdk.impression;

import android.content.Context;

import com.sdk.ad.AdLoader;
import com.sdk.ad.ErrorCode;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.cache.CacheStore;
import com.sdk.utils.MainThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MaterialLoader {

    static final String TAG = AdLoader.class.getSimpleName() + ":" + MaterialLoader.class.getSimpleName();

    /**
     * Set when a VAST load starts; MaterialCacheHandler reads it to time parse events.
     */
    static long loadStartTime;
    static long downloadStartTime;

    interface VastCallback {
        void onSuccess(VastModel vastModel);
        void onError(ErrorCode errorCode);
    }

    interface DoneCallback {
        void onDone();
    }

    public interface MaterialListener {
        void onMaterialLoaded(HashMap<String, String> mapUrls, VastModel vastModel);
        void onMaterialFailed(ErrorCode errorCode);
    }

    public static void loadMaterial(final AdLoader adLoader, Context context, AdInfo adInfo, final MaterialListener listener) {
        new StringBuilder("loadMaterialInternal: ad title = ").append(adInfo.getTitle());

        final HashMap<String, String> mapUrls = new HashMap<>();
        ErrorCode errorCode = null;
        if (adInfo.getStyle() == 3) {
            try {
                String vastString = MediaUtil.decodeBase64(adInfo.getAd());
                VastCallbackHandler vastCallback = new VastCallbackHandler(context, adInfo, listener, adLoader, mapUrls);
                loadStartTime = System.currentTimeMillis();
                // The key joins the decoded VAST text with the ad's pos, so the same VAST at two
                // positions is cached separately.
                String cacheKey = vastString + adInfo.getPos();
                CacheStore.get(cacheKey, new MaterialCacheHandler(adLoader, adInfo, vastCallback, context, vastString, cacheKey));
                // From here on, results come only through the handlers; only an exception while
                // decoding or starting the lookup reaches notifyError below.
                return;
            } catch (Exception e) {
                errorCode = ErrorCode.EXCEPTION_ERROR.withMessage(e.getMessage());
            }
        } else {
            new StringBuilder("loadMaterialInternal: invalid app show type = ").append(adInfo.getStyle());
            errorCode = ErrorCode.UNKNOWN_ERROR.withMessage("invalid app show type [" + adInfo.getStyle() + "]");
        }
        notifyError(listener, errorCode);
    }

    /**
     * Takes urls from the front of the caller's list, one download at a time, treating a failure
     * like a success, and calls the callback once the list is empty. Example: with two URLs, the
     * first is removed and loaded, its callback recurses for the second, and that one's callback
     * finds the list empty and finishes.
     */
    static void downloadNext(final Context context, final ArrayList<String> urls, final DoneCallback callback) {

        if (urls == null || urls.isEmpty()) {
            finish(callback);
        } else {
            final String url = urls.remove(0);
            ResourceCache.load(context, url, false, new ResourceCache.DownloadCallback() {
                private void proceed() {
                    if (urls.isEmpty()) {
                        finish(callback);
                    } else {
                        downloadNext(context, urls, callback);
                    }
                }

                @Override
                public void onSuccess(String url, String path, boolean loadByCache) {
                    proceed();
                }

                @Override
                public void onError(String url, ErrorCode errorCode) {
                    proceed();
                }
            });
        }
    }

    static void finish(DoneCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Always posts to the main thread, so onMaterialFailed never runs inside the caller's stack.
     */
    static void notifyError(final MaterialListener listener, final ErrorCode errorCode) {
        MainThreadHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onMaterialFailed(errorCode);
            }
        });
    }
}
