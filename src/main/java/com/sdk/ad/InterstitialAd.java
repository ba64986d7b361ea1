/*
 * Loads an interstitial through a CommonAdView and shows it in InterstitialActivity. loadAd()
 * reuses a view that is still ready, otherwise builds a new one whose load listener stores the
 * result in loadedAd and forwards load, failure and click events to the InterstitialAdListener.
 * show() hands the view, listener and display mode to the activity and drops its own reference, so
 * each loaded view is shown once.
 */
package com.sdk.ad;

import android.content.Context;

import com.sdk.impression.InterstitialActivity;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

/**
 * Holds the loaded CommonAdView in loadedAd until show() consumes it.
 */
public class InterstitialAd {
    private Context context;
    private String posId;
    private CommonAdView loadedAd;
    private InterstitialAdListener listener;
    /**
     * displayMode goes to InterstitialActivity.start and requestMode to the CommonAdView; neither
     * changes within this class.
     */
    private int displayMode = 5;
    private int requestMode = 1;
    public InterstitialAd(Context context, String posId) {
        this.context = context;
        this.posId = posId;
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void loadAd() {
        new StringBuilder().append(posId).append(" loadAd");
        Logger.d();

        // A repeated loadAd() while the last view is still ready reports onAdLoaded again at once
        // and sends no new request.
        if (loadedAd != null && loadedAd.isReady()) {
            notifyLoaded();
            return;
        }
        // Until this view's callback fires, loadedAd still points at the previous, no longer ready
        // view.
        CommonAdView adView = new CommonAdView(context);
        adView.setPosId(posId);
        adView.setAdNum(10);
        adView.setRequestMode(requestMode);
        adView.setCommonAdLoadListener(new CommonAdView.CommonAdLoadListener() {
            @Override
            public void onClicked() {
                // Event 5 of CommonAdControllerCenter: the shown ad was clicked (NativeAd onClick,
                // BannerView onBannerClicked, the video's learn more).
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onLoaded(CommonAdView view) {
                // loadedAd is assigned before the null check, so a null view clears it and reports
                // failure code -1.
                loadedAd = view;
                if (view != null) {
                    MainThreadHelper.assertOnMainThread();
                    notifyLoaded();
                } else {
                    // Calls this listener's own onLoadFailed, which clears loadedAd and passes -1
                    // to the client.
                    onLoadFailed(null, -1);
                }
            }

            @Override
            public void onLoadFailed(CommonAdView view, int errorCode) {
                loadedAd = null;
                if (listener != null) {
                    listener.onAdLoadFailed(errorCode);
                }
            }

            @Override
            public void onImpression() {

            }
        });
        adView.startLoad();
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return loadedAd != null && loadedAd.isReady();
    }

    public void show() {
        // Only a non-null loadedAd is checked here, not isReady(); show() before any load has
        // finished does nothing.
        if (loadedAd != null) {
            InterstitialActivity.start(context, loadedAd, listener, displayMode);
            // Cleared after the start, so another show() needs a new loadAd() first.
            loadedAd = null;
        }
    }

}
