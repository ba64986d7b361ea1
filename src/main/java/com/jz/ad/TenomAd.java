/*
 * Connects a Cocos2d-x game to an ad SDK through static methods that start the SDK, add a bottom
 * banner area and a full-screen loading overlay to the activity, and load banner, interstitial and
 * rewarded video ads. View work is posted to the UI thread with runOnUiThread, and results go back
 * to the script side by evaluating "name()" through Cocos2dxJavascriptJavaBridge on the GL thread.
 * All state lives in static fields shared by every call. init() is expected to run before any show
 * call, because showLoading uses the loading container that init creates. Interstitial and reward
 * requests show the spinner, start a load, and show the ad once its loaded callback finds it
 * ready.
 */
package com.jz.ad;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jz.shooter.bubble.R;
import com.jz.util.AnimationUtil;
import com.sdk.ad.BannerView;
import com.sdk.ad.IncentiveAd;
import com.sdk.ad.InterstitialAd;
import com.sdk.ad.InterstitialAdListener;
import com.sdk.ad.SdkManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class TenomAd {
    private static String TAG = "com.jz.ad.TenomAd";
    /**
     * Guards init so that repeated calls start the SDK and add the views only once.
     */
    private static boolean inited = false;
    /**
     * Read once when the class initializes; the cast gives access to runOnGLThread, which the ad
     * callbacks use.
     */
    private static Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
    private static BannerView bannerView = null;
    private static ViewGroup bannerContainer;
    private static ViewGroup loadingContainer;
    private static InterstitialAd interstitialAd;
    /**
     * posId of the current interstitialAd and the names of the script functions its listener
     * calls; success and fail are overwritten on every call.
     */
    private static String interstitialPosId, interstitialSuccess, interstitialFail;
    private static IncentiveAd incentiveVideoAd;


    /**
     * Starts the SDK with flags false and true, then posts creation of the banner and loading
     * views; those views exist only after the posted runnables have run on the UI thread.
     */
    public static void init() {
        if (inited) {
            return;
        }
        inited = true;

        SdkManager.start(activity, false, true);

        initBannerContainer();
        initLoadingContainer();
    }

    private static void initBannerContainer() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps a second container from being added when init and showBannerAd both end up
                // calling this.
                if (bannerContainer != null) {
                    return;
                }

                // Inflated without a parent, so the lp below sets the layout; the whole root v is
                // added, while bannerContainer is the inner view found by id.
                FrameLayout v = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.banner_container, null);
                bannerContainer = v.findViewById(R.id.bannerContainer);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;

                activity.addContentView(v, lp);
                // Stays hidden until a banner reports loaded.
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    private static void initLoadingContainer() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContainer = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.loading_container, null);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                activity.addContentView(loadingContainer, lp);
                // showLoading posts another runnable, which runs after this one, so the overlay is
                // hidden right after it is added.
                showLoading(false);
            }
        });
    }

    /**
     * Returns true without consulting any ad object; isRewardReady does the same.
     */
    public static boolean isInterstitialReady() {
        return true;
    }

    public static boolean isRewardReady() {
        return true;
    }

    public static void removeBannerAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null) {
                    // Clears the loaded banner view out of the container before the BannerView is
                    // destroyed, and the null reset lets the next showBannerAd build a new one.
                    bannerContainer.removeAllViews();
                    bannerContainer.setVisibility(View.GONE);
                }
                if (bannerView != null) {
                    bannerView.destroy();
                    bannerView = null;
                }
            }
        });
    }

    public static void showBannerAd(final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, after any earlier remove or show has run. An existing
                // banner is kept; call removeBannerAd() first to load one with another adId.
                if (bannerView != null) {
                    return;
                }
                bannerView = new BannerView(activity);
                bannerView.setPosId(adId);

                // When the container was never created, initBannerContainer only posts its
                // creation, which runs after this runnable; otherwise any old banner view is
                // cleared.
                if (bannerContainer == null) {
                    initBannerContainer();
                } else {
                    bannerContainer.removeAllViews();
                }

                bannerView.setBannerAdListener(new BannerView.BannerListener() {
                    @Override
                    public void onBannerClicked(BannerView view) {
                        Log.d(TAG, "onBannerClicked");
                    }

                    @Override
                    public void onBannerFailed(BannerView view, int code) {
                        Log.d(TAG, "onBannerFailed");

                        // A failed load keeps the area hidden; a successful one adds the view and
                        // makes it visible.
                        bannerContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBannerLoaded(BannerView view, int code) {
                        Log.d(TAG, "onBannerLoaded");

                        bannerContainer.addView(view);
                        bannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBannerPrepared(BannerView view) {
                        Log.d(TAG, "onBannerPrepared");
                    }
                });
                bannerView.loadAd();
            }
        });
    }

    public static void showInterstitialAd(final String posId, final String success, final String fail) {
        // Rebuilt when the posId changes, and the listener calls the latest call's success and fail
        // names.
        interstitialSuccess = success;
        interstitialFail = fail;
        // Example: posId "A" then "A" reuses the ad and only calls loadAd again; a later "B"
        // builds a new InterstitialAd with a new listener.
        if (interstitialAd == null || !posId.equals(interstitialPosId)) {
            interstitialPosId = posId;
            interstitialAd = new InterstitialAd(activity, posId);
            interstitialAd.setListener(new InterstitialAdListener() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked");
                }

                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "onAdDismissed");
                }

                @Override
                public void onAdDisplayed() {
                    Log.d(TAG, "onAdDisplayed");
                }

                @Override
                public void onAdLoadFailed(int i) {
                    Log.d(TAG, "onAdLoadFailed" + i);
                    // The spinner is hidden before the script callback is queued.
                    showLoading(false);

                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // With fail set to "onFail", this evaluates "onFail()" on the GL
                            // thread; the name is read when the runnable runs, so it is the latest
                            // call's value.
                            Cocos2dxJavascriptJavaBridge.evalString(interstitialFail + "()");
                        }
                    });
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    showLoading(false);

                    // success is sent right after show() is called, not when the ad is dismissed;
                    // if the ad is not ready, neither callback is sent.
                    if (interstitialAd.isReady()) {
                        interstitialAd.show();

                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(interstitialSuccess + "()");
                            }
                        });
                    }
                }
            });
        }

        // Shown on every request and hidden by the load callbacks.
        showLoading(true);
        interstitialAd.loadAd();
    }

    private static void showLoading(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image is looked up on each call; showing starts a rotation from 0 to 360
                // degrees and reveals the overlay, and hiding clears the animation before hiding
                // it.
                ImageView loading = loadingContainer.findViewById(R.id.loading);

                if (show) {
                    AnimationUtil.rotate(loading, 0.0F, 360.0F, 3000, -1);
                    loadingContainer.setVisibility(View.VISIBLE);
                } else {
                    AnimationUtil.clearAnimation(loading);
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public static void showRewardVideoAd(String posId, final String success, final String fail) {
        // A new IncentiveAd is built on every call and replaces the field; unlike the
        // interstitial, success and fail are captured per call by this listener.
        incentiveVideoAd = new IncentiveAd(activity, posId);
        incentiveVideoAd.setListener(new IncentiveAd.IncentiveAdListener() {
            @Override
            public void onAdLoadFailed(int i) {
                showLoading(false);

                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(fail + "()");
                    }
                });
            }

            @Override
            public void onAdLoaded(int i) {
                showLoading(false);

                // Reads the field, so if a newer call has replaced it, the newer ad is the one
                // checked and shown.
                if (incentiveVideoAd.isReady()) {
                    incentiveVideoAd.show();
                }
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onFinished() {
                // success is sent only when the video finishes, and fail on a failed load or
                // onViewShowFail.
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(success + "()");
                    }
                });
            }

            @Override
            public void onViewShowFail(String msg) {
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(fail + "()");;
                    }
                });
            }
        });


        // The spinner covers the load; both the failed and the loaded callbacks hide it.
        showLoading(true);
        incentiveVideoAd.load();
    }
}
