/*
 * Turns ad data into a ready-to-show native ad view. bindData wraps the data in a NativeAd for the
 * placement and attaches two listeners. A load listener builds the view, and an interaction
 * listener forwards impressions and clicks to the inherited callback. It then asks the ad to
 * report its load. When the ad reports loaded, the handler inflates a common layout and fills
 * title, description and call-to-action. It starts asynchronous icon and cover downloads,
 * registers the layout's root with the ad and hands the view to callback.onViewPrepared. Load
 * failures go to onViewPrepareFailed. pause, resume and release delegate to the bound ad and do
 * nothing before bindData.
 */
package com.sdk.impression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sdk.ad.AdResources.IdRes;
import com.sdk.ad.AdResources.LayoutIds;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.NativeAd;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.Logger;

import java.io.FileInputStream;

public final class NativeAdController extends BaseAdController {
    private NativeAd nativeAd;

    public NativeAdController(Context context, String placementId, AdEventListener listener) {
        super(context, placementId, listener);
    }

    @Override
    public final void bindData(AdInfo adInfo) {
        // The same NativeAd is kept both in the inherited listener field and, typed, in nativeAd;
        // later calls all go through nativeAd.
        this.listener = new NativeAd(placementId);
        this.nativeAd = (NativeAd) this.listener;
        this.nativeAd.onAdDataLoaded(adInfo);
        // Both listeners are attached before reportLoad() runs, so any callback the ad raises from
        // that call already finds them.
        this.nativeAd.setLoadListener(new NativeAdHandler());
        this.nativeAd.setInteractionListener(new NativeAd.InteractionListener() {
            @Override
            public final void onShow() {
                if (callback != null) {
                    callback.onAdImpression();
                }
            }

            @Override
            public final void onClick() {
                if (callback != null) {
                    callback.onAdClicked();
                }
            }
        });
        this.nativeAd.reportLoad();
    }

    @Override
    public final boolean isReady() {
        // Ready means a bound ad that has video; a native ad without video reports false even
        // after it has loaded.
        return this.nativeAd != null && this.nativeAd.hasVideo();
    }

    @Override
    public final void pause() {
        Logger.e();
        if (this.nativeAd != null) {
            this.nativeAd.pauseTracking();
        }
    }

    @Override
    public final void resume() {
        Logger.e();
        if (this.nativeAd != null) {
            this.nativeAd.resumeTracking();
        }
    }

    @Override
    public final void release() {
        Logger.e();
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }

    final class NativeAdHandler implements NativeAd.LoadListener {
        private NativeAdHandler() {
        }

        @Override
        public final void onLoadFailed(int errorCode) {
            "CommonNativeAdController onFailed:".concat(String.valueOf(errorCode));
            Logger.e();
            // The ad's error code is passed through unchanged; with no callback the failure is
            // only logged.
            if (callback != null) {
                callback.onViewPrepareFailed(errorCode);
            }
        }

        @Override
        public final void onLoaded(NativeAd ad) {
            // A null ad returns before any callback, so the caller hears neither prepared nor
            // failed.
            if (ad == null) {
                return;
            }
            View adView = View.inflate(context, LayoutIds.common_native_ad_layout, null);
            String icon = ad.getIconUrl();
            final ImageView iconView = adView.findViewById(IdRes.native_icon_image);
            if (!TextUtils.isEmpty(icon) && iconView != null) {
                // The icon downloads asynchronously and usually arrives after the view has already
                // been handed to the callback; a download error leaves the icon as the layout
                // defines it.
                ResourceCache.load(context, icon, false, new ResourceCache.DownloadCallback() {
                    @Override
                    public final void onError(String url, ErrorCode error) {
                    }

                    @Override
                    public final void onSuccess(String url, String path, boolean fromCache) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageBitmap(BitmapFactory.decodeFile(path));
                    }
                });
            }
            String bigBanner = ad.getImageUrl();
            "CommonVideoAdController cover image:".concat(String.valueOf(bigBanner));
            Logger.e();
            if (!TextUtils.isEmpty(bigBanner)) {
                final GifImageView coverView = adView.findViewById(IdRes.native_main_image);
                if (!TextUtils.isEmpty(bigBanner) && coverView != null) {
                    ResourceCache.load(context, bigBanner, false, new ResourceCache.DownloadCallback() {
                        @Override
                        public final void onError(String url, ErrorCode error) {
                        }

                        @Override
                        public final void onSuccess(String url, String path, boolean fromCache) {
                            // The URL's file extension decides whether the file is played as a GIF
                            String extension;
                            if (TextUtils.isEmpty(url)) {
                                extension = "";
                            } else {
                                // The extension is the text after the last dot, trimmed:
                                // "cover.GIF" gives "GIF" and plays as a GIF because the match
                                // ignores case, while "img.gif?v=2" gives "gif?v=2" and is decoded
                                // as a plain bitmap.
                                String[] parts = url.split("\\.");
                                extension = (parts.length > 0 ? parts[parts.length - 1] : "").trim();
                            }
                            try {
                                if ("gif".equalsIgnoreCase(extension)) {
                                    FileInputStream stream = new FileInputStream(path);
                                    coverView.setGifStream(stream);
                                    // The animation is started only when not already running, so a
                                    // second success callback does not restart it.
                                    if (!coverView.isAnimating()) {
                                        coverView.startGifAnimation();
                                    }
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    coverView.setImageBitmap(bitmap);
                                }
                                coverView.setVisibility(View.VISIBLE);
                            } catch (Throwable e) {
                                new StringBuilder("download image error: ").append(e.getMessage());
                            }
                        }
                    });
                }
            }

            AutoResizeTextView titleView = adView.findViewById(IdRes.native_title);
            AutoResizeTextView textView = adView.findViewById(IdRes.native_des);
            Button button = adView.findViewById(IdRes.native_cta);
            if (TextUtils.isEmpty(ad.getTitle())) {
                // INVISIBLE rather than GONE keeps the title's space in the layout, so the other
                // views do not shift.
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setText(ad.getTitle());
            }

            String descText = ad.getDescription();
            if (TextUtils.isEmpty(descText)) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setText(descText);
            }

            String ctaText = ad.getCallToAction();
            // An empty call-to-action keeps whatever text the button has in the layout.
            if (!TextUtils.isEmpty(ctaText)) {
                button.setText(ctaText);
            }

            // The ad is registered on the rl_parent view before the view is handed out, so it is
            // attached by the time the caller shows it.
            ad.registerView(adView.findViewById(IdRes.rl_parent));
            if (callback != null) {
                callback.onViewPrepared(adView);
            }
        }
    }
}
