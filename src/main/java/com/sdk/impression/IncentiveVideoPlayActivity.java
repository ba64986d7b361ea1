package com.sdk.impression;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sdk.ad.AdLoader;
import com.sdk.ad.IncentiveAd;
import com.sdk.ad.IncentiveAd.IncentiveAdListener;

/**
 * Plays a loaded IncentiveAd's video view full screen, in the orientation of its view. When the
 * video ends (or is skipped) it opens the end card, VideoAdDetailActivity, whose close tells the
 * listener onFinished.
 */
public class IncentiveVideoPlayActivity extends Activity {

    private static IncentiveAdListener adListener;

    /**
     * The ad start() hands to the new instance; set while it is on screen.
     */
    private static IncentiveAd showingAd;

    private IncentiveAd ad;
    private AdVideoView videoView;
    private boolean landscape;
    private boolean ended;

    public static void setAdListener(IncentiveAdListener listener) {
        adListener = listener;
    }

    /**
     * Starts the player for the ad's prepared view. Refused, with onViewShowFail, when the ad has
     * no video view or, unless forceShow, while another ad is on screen.
     */
    public static boolean start(Context context, IncentiveAd ad, boolean forceShow) {
        if (!(ad.getPlayerView() instanceof AdVideoView)) {
            return showFailed("no video view to show");
        }
        if (showingAd != null && !forceShow) {
            return showFailed("another video ad is showing");
        }
        showingAd = ad;
        Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static boolean showFailed(String message) {
        if (adListener != null) {
            adListener.onViewShowFail(message);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showingAd;
        if (ad == null) {
            finish();
            return;
        }
        videoView = (AdVideoView) ad.getPlayerView();
        landscape = videoView instanceof VastVideoView;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        setContentView(videoView);
        // The view itself handles progress, learn more and replay; this page follows its show and end.
        ad.getController().setEventListener(new AdLoader.VideoEventListener() {
            @Override
            public void onImpression() {
                if (adListener != null) {
                    adListener.onAdShow();
                }
            }

            @Override
            public void onVideoProgress(float progress) {
            }

            @Override
            public void onLearnMore(String curr) {
            }

            @Override
            public void onSkip() {
                showEndCard();
            }

            @Override
            public void onReplay() {
            }

            @Override
            public void onFinished() {
                showEndCard();
            }
        });
    }

    /**
     * Once per show: the end card takes over, and its close reaches the listener's onFinished.
     */
    private void showEndCard() {
        if (ended) {
            return;
        }
        ended = true;
        VideoAdDetailActivity.setFinishCallback(adListener);
        VideoAdDetailActivity.launch(this, videoView.getVastAgent(), landscape);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && !ended) {
            // AdVideoView.resume() plays from where the video stopped.
            videoView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && !ended) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null && showingAd == ad) {
            showingAd = null;
        }
    }
}
