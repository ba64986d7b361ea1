/*
 * Wraps a rewarded video ad. load() builds a new AdLoader with fixed playback settings and starts
 * it with stateListener, which clears the loading flag, keeps the returned player view and posts
 * the outcome to the main thread through postCallback. show() starts IncentiveVideoPlayActivity
 * only after loading has finished and isReady() confirms a controller that can show and a player
 * view. The listener set here is also handed to that activity. Callers go load(), wait for
 * onAdLoaded, then show(); earlier calls to show() return false.
 */
package com.sdk.ad;

import android.content.Context;
import android.view.View;

import com.sdk.impression.IncentiveVideoPlayActivity;
import com.sdk.utils.MainThreadHelper;

public class IncentiveAd {
    private Context context;
    private String posId;
    private AdLoader controller;
    private View playerView;
    /**
     * True from load() until stateListener receives onError or onLoadSuccess; while it is true,
     * load() returns at once and show() refuses.
     */
    private boolean loading;
    private boolean forceShow = false;

    private IncentiveAdListener listener;
    private CloseCallback closeListener;
    private RewardListener rewardListener;
    private int pageSize = 1;

    public interface IncentiveAdListener {
        void onAdLoaded(int code);

        void onAdLoadFailed(int code);

        void onAdShow();

        void onViewShowFail(String message);

        void onFinished();
    }

    public interface RewardListener {

        void onPlayStarted(int total);

        void onPlayEnded(int last);
    }

    public interface CloseCallback {
        void onClose();
    }

    public IncentiveAd(Context context, String posId) {
        if (context == null || posId == null) {
            throw new RuntimeException("context or posId can not be null.");
        }
        this.context = context;
        this.posId = posId;
    }

    public CloseCallback getCloseListener() {
        return closeListener;
    }

    public void setListener(IncentiveAdListener listener) {
        this.listener = listener;
        // The same listener is also passed to IncentiveVideoPlayActivity through a static method
        // rather than an instance.
        IncentiveVideoPlayActivity.setAdListener(listener);
    }

    // type: 1 load failed, 2 loaded, 11/12 reward callbacks
    private void postCallback(final int type, final int code, final int num) {
        // Every callback runs on the main thread, and the listener fields are read when the
        // runnable runs, not when it is posted, so a listener replaced in between receives the
        // event.
        MainThreadHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        if (listener != null) {
                            listener.onAdLoadFailed(code);
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            // For a successful load the listener gets num, the pcache from
                            // onLoadSuccess, not code, which is always 0 on that path.
                            listener.onAdLoaded(num);
                        }
                        break;
                    case 11:
                        if (rewardListener != null) {
                            rewardListener.onPlayStarted(code);
                        }
                        break;
                    case 12:
                        if (rewardListener != null) {
                            rewardListener.onPlayEnded(code);
                        }
                        break;
                }
            }
        });
    }

    public void load() {
        // A second load() while one is in flight is ignored, not queued, and that call gets no
        // callback of its own.
        if (loading) {//正在加载
            return;
        }
        loading = true;
        // Each load replaces the controller, so getController() returns the new, not yet loaded
        // AdLoader from this point on.
        controller = new AdLoader(context, posId, null);


        // All of these settings are applied before controller.load(stateListener) is called below.
        controller.setRewardType(3000);
        controller.setSkipEnabled(false);
        controller.setReplayEnabled(false);
        controller.setMuteEnabled(false);
        controller.setFinishEnabled(false);
        // pageSize is fixed at 1 in this class.
        controller.setPageSize(pageSize);
        controller.load(stateListener);
    }

    public boolean isReady() {
        // True only after a successful load, because controller is set only in load() and
        // playerView only in onLoadSuccess; controller.canShow() decides the rest.
        return context != null && controller != null && controller.canShow() && getPlayerView() != null;
    }

    public boolean show() {
        // The loading check matters during a reload, when controller is already the new, unloaded
        // AdLoader while playerView still holds the previous view.
        if (!loading && isReady() && controller != null) {
            return IncentiveVideoPlayActivity.start(context, this, forceShow);
        }
        return false;
    }

    public AdLoader getController() {
        return controller;
    }

    /**
     * One listener serves every load() of this instance; both methods clear loading before
     * posting, so a new load() may start as soon as a result arrives.
     */
    private AdLoader.AdControllerListener stateListener = new AdLoader.AdControllerListener() {
        @Override
        public void onError(int errorCode) {
            loading = false;
            postCallback(1, errorCode, 0);
        }

        @Override
        public void onLoadSuccess(View view, int orientation, int pcache) {
            loading = false;
            // Kept until the next successful load; onError does not clear it.
            playerView = view;
            postCallback(2, 0, pcache);
        }
    };

    public View getPlayerView() {
        return playerView;
    }
}
