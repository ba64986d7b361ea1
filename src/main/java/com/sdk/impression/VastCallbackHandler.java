/*
 * Takes a parsed VastModel, checks it can be shown, downloads its video, then preloads companion
 * resources and the icon before delivering the URL map and model on the main thread. onSuccess
 * runs the checks and starts the video download with a local DownloadHandler. That handler stores
 * the local path in the shared mapUrls, reports download events to the AdLoader, and hands the
 * extras to MaterialLoader.downloadNext, whose completion calls onDone. Parse errors go straight
 * to the listener.
 */
package com.sdk.impression;

import android.content.Context;

import com.sdk.ad.AdLoader;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.Events;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.IntentUtils;
import com.sdk.utils.MainThreadHelper;
import com.sdk.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class VastCallbackHandler implements MaterialLoader.VastCallback {

    final Context context;
    final AdInfo adInfo;
    final MaterialLoader.MaterialListener listener;
    final AdLoader adLoader;
    final HashMap mapUrls;

    VastCallbackHandler(Context context, AdInfo adInfo, MaterialLoader.MaterialListener listener, AdLoader adLoader, HashMap mapUrls) {
        this.context = context;
        this.adInfo = adInfo;
        this.listener = listener;
        this.adLoader = adLoader;
        this.mapUrls = mapUrls;
    }

    @Override
    public void onSuccess(final VastModel vastModel) {
        // A null model also fails as APP_EXISTED_ERROR; otherwise that error needs skip offset 1
        // and the ad's package already installed.
        if (vastModel == null || (vastModel.getSkipOffset() == 1 && IntentUtils.isAppInstalled(context, adInfo.getPkg()))) {
            MaterialLoader.notifyError(listener, ErrorCode.APP_EXISTED_ERROR);
            return;
        }

        final String mediaUrl = vastModel.getVideoUrl(context);
        // isLandscapeMedia() is true once a playable file was chosen, of either shape (AdLoader
        // builds the portrait view for tall ads). Anything else fails before any download or event
        // is reported.
        if (!vastModel.isLandscapeMedia()) {
            MaterialLoader.notifyError(listener, ErrorCode.MEDIA_TYPE_ERROR);
            return;
        }

        // The shared start time is set just before the download so that DownloadHandler can
        // measure its duration.
        MaterialLoader.downloadStartTime = System.currentTimeMillis();
        adLoader.reportEvent(Events.EventType.DOWNLOAD_START, 0, 0);

        final class DownloadHandler implements ResourceCache.DownloadCallback, MaterialLoader.DoneCallback {

            @Override
            public void onSuccess(String url, String localPath, boolean loadByCache) {
                // The local path is keyed by the ad's raw ad string rather than the media URL, so
                // listeners look it up by adInfo.getAd().
                mapUrls.put(adInfo.getAd(), localPath);

                File file = new File(localPath);
                long bytes = file.exists() ? file.length() : 0;
                // A cache hit reports zero duration, and bytes is 0 if the file no longer exists.
                long duration = loadByCache ? 0 : (System.currentTimeMillis() - MaterialLoader.downloadStartTime);
                adLoader.reportVideoEvent(Events.EventType.DOWNLOAD_SUCCESS, 0, duration, bytes, url);

                if (vastModel == null) {
                    MaterialLoader.finish(this);
                } else {
                    // collect companion static resources and the icon for preloading
                    ArrayList<String> trackUrls = new ArrayList<>();
                    List<VastModel.CompanionAds> companionAdses = vastModel.getCompanionAds();
                    if (companionAdses != null && companionAdses.size() > 0) {
                        for (VastModel.CompanionAds companionAds : companionAdses) {
                            if (companionAds.getStaticResources() == null || companionAds.getStaticResources().size() < 0) {
                                continue;
                            }
                            trackUrls.addAll(companionAds.getStaticResources());
                        }
                    }

                    // The icon URL is always appended last, so the list is never empty and
                    // downloadNext handles at least one entry before onDone.
                    trackUrls.add(vastModel.getIconUrl());
                    MaterialLoader.downloadNext(context, trackUrls, this);
                }
            }

            @Override
            public void onError(String url, ErrorCode errorCode) {
                // A failed video download ends the load here: the listener gets the error, and
                // neither the extras nor onDone are reached.
                MaterialLoader.notifyError(listener, errorCode);

                long duration = (System.currentTimeMillis() - MaterialLoader.downloadStartTime);
                adLoader.reportVideoEvent(Events.EventType.DOWNLOAD_FAIL
                        , errorCode != null ? errorCode.getCode() : -1
                        , duration
                        , 0
                        , url);
            }

            @Override
            public void onDone() {
                // Runs after the last extra has finished, whether it succeeded or failed, so the
                // result is delivered even if some extras failed.
                MainThreadHelper.postToMainThread(new DeliverResultRunnable(listener, mapUrls, vastModel));
            }
        }

        // The boolean is true only with autoplay on and no Wi-Fi connected.
        ResourceCache.load(context, mediaUrl, adLoader.isAutoPlayEnabled() && !NetworkUtil.isWifiConnected(context), new DownloadHandler());
    }

    @Override
    public void onError(ErrorCode errorCode) {
        new StringBuilder("onFailed: vast tag parse failed. error = ").append(errorCode.getMessage());
        MaterialLoader.notifyError(listener, errorCode);
    }
}
