package com.sdk.impression;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.sdk.ad.NativeAd;
import com.sdk.utils.internal.ViewVisibilityChecker;

/**
 * Watches one view and reports an impression once at least MIN_VISIBLE_PERCENT of it has stayed
 * visible for MIN_VISIBLE_MILLIS. Checks run on the main thread every CHECK_INTERVAL_MILLIS while
 * started, not paused, and the screen is on (ScreenReceiver tells of screen off and on).
 * With repeat, watching goes on after an impression and the view must leave the screen before it
 * can count again; without it the tracker stops after the first impression.
 */
public class ImpressionTracker implements ScreenReceiver.ScreenListener {
    static final int MIN_VISIBLE_PERCENT = 50;
    static final long MIN_VISIBLE_MILLIS = 1000;
    static final long CHECK_INTERVAL_MILLIS = 100;

    private final Context context;
    private final View view;
    private final NativeAd.ImpressionListener listener;
    private final boolean repeat;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started = false;
    private boolean paused = false;
    private boolean stopped = false;
    private boolean screenOff = false;
    /** Uptime at which the view became visible enough, -1 while it is not. */
    private long visibleSince = -1;
    /** Set by an impression; with repeat it is cleared when the view leaves the screen. */
    private boolean impressed = false;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkVisibility();
        }
    };

    public ImpressionTracker(Context context, View view, NativeAd.ImpressionListener listener, boolean repeat) {
        this.context = context;
        this.view = view;
        this.listener = listener;
        this.repeat = repeat;
    }

    public void start() {
        if (started || stopped) {
            return;
        }
        started = true;
        ScreenReceiver.register(context);
        ScreenReceiver.addListener(this);
        schedule();
    }

    public void pause() {
        paused = true;
        visibleSince = -1;
        handler.removeCallbacks(check);
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        schedule();
    }

    /**
     * Ends tracking for good; reason tells why (for example "unregisterView").
     */
    public void stop(String reason) {
        if (stopped) {
            return;
        }
        stopped = true;
        handler.removeCallbacks(check);
        if (started) {
            ScreenReceiver.removeListener(this);
            ScreenReceiver.unregister(context);
        }
    }

    private void schedule() {
        handler.removeCallbacks(check);
        if (started && !paused && !stopped && !screenOff) {
            handler.postDelayed(check, CHECK_INTERVAL_MILLIS);
        }
    }

    private void checkVisibility() {
        if (!ViewVisibilityChecker.isViewVisibleEnough(context, view, MIN_VISIBLE_PERCENT)) {
            visibleSince = -1;
            impressed = impressed && !repeat;
            schedule();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (visibleSince < 0) {
            visibleSince = now;
        }
        if (!impressed && now - visibleSince >= MIN_VISIBLE_MILLIS) {
            impressed = true;
            if (!repeat) {
                stop("impression");
            }
            listener.onImpression();
        }
        schedule();
    }

    @Override
    public void onVolumeChanged() {
        // The volume has no bearing on whether the view is seen.
    }

    @Override
    public void onScreenOn() {
        screenOff = false;
        schedule();
    }

    @Override
    public void onScreenOff() {
        screenOff = true;
        visibleSince = -1;
        handler.removeCallbacks(check);
    }
}
