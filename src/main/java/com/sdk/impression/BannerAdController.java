/*
 * Wraps one banner ad for the controller center. bindData builds a BannerView from an AdInfo and
 * reloads it, and two inner listeners turn the view's load, failure, click and webview events into
 * calls on the inherited callback. The optional placeholder view is hidden when the banner loads
 * or its webview fails, and made visible when the webview finishes loading. release destroys the
 * view, and isReady is false again afterwards.
 */
package com.sdk.impression;

import android.content.Context;
import android.view.View;

import com.sdk.ad.BannerView;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.Logger;

public final class BannerAdController extends BaseAdController {

    private BannerView bannerAd;
    private View placeholder = null;

    public BannerAdController(Context context, String posId, AdEventListener listener) {
        super(context, posId, listener);
    }

    public void setPlaceholder(View view) {
        this.placeholder = view;
    }

    @Override
    public void bindData(AdInfo ad) {
        // Each call builds a fresh BannerView. Both listeners are attached before reload, which
        // starts the load whose events they receive.
        this.bannerAd = new BannerView(context);
        this.bannerAd.setPosId(placementId);
        this.bannerAd.setCommonRawAd(ad);
        this.bannerAd.setBannerAdListener(new BannerEventListener());
        this.bannerAd.setPrepareWebviewListener(new BannerPrepareListener());
        this.bannerAd.reload();
    }

    @Override
    public boolean isReady() {
        // True as soon as bindData has created the view, even before it has loaded; release makes
        // it false again.
        return bannerAd != null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void release() {

        Logger.log();

        // Nulling the field after destroy makes a repeated release do nothing and turns isReady
        // false.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    final class BannerEventListener implements BannerView.BannerListener {

        @Override
        public void onBannerLoaded(BannerView banner, int pcache) {

            new StringBuilder("CommonBannerAdController onBannerLoaded and pcache=").append(pcache);
            Logger.log();
            if (placeholder != null) {
                placeholder.setVisibility(View.GONE);
            }
            // onViewPrepared carries the loaded banner, which the center shows as the prepared
            // view.
            if (callback != null) {
                callback.onViewPrepared(banner);
            }
        }

        @Override
        public void onBannerPrepared(BannerView banner) {
            Logger.log();
        }

        @Override
        public void onBannerFailed(BannerView banner, int errorCode) {
            // Banner failures here and webview failures in BannerPrepareListener both go to
            // onViewPrepareFailed, so the receiver gets only the code and not the stage that
            // failed.
            Logger.log();
            if (callback != null) {
                callback.onViewPrepareFailed(errorCode);
            }
        }

        @Override
        public void onBannerClicked(BannerView banner) {
            Logger.log();
            if (callback != null) {
                callback.onAdClicked();
            }
        }
    }

    final class BannerPrepareListener implements BannerView.WebViewPrepareListener {

        @Override
        public void onLoaded() {

            Logger.log();
            if (placeholder != null) {
                placeholder.setVisibility(View.VISIBLE);
            }
            if (callback != null) {
                callback.onWebViewReady();
            }
        }

        @Override
        public void onFailed(int errorCode) {
            Logger.log();
            // A failed webview hides the placeholder again, undoing the VISIBLE set in onLoaded.
            if (placeholder != null) {
                placeholder.setVisibility(View.GONE);
            }
            if (callback != null) {
                callback.onViewPrepareFailed(errorCode);
            }
        }

    }

}
