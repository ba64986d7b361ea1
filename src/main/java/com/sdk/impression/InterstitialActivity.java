package com.sdk.impression;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.sdk.ad.CommonAdView;
import com.sdk.ad.InterstitialAdListener;

/**
 * Shows a loaded CommonAdView full screen with a close button. The view and listener are handed
 * over in static fields, since a view cannot travel in an Intent; each start serves one activity.
 */
public class InterstitialActivity extends Activity {
    private static final String EXTRA_DISPLAY_MODE = "display_mode";

    private static CommonAdView pendingView;
    private static InterstitialAdListener pendingListener;

    private CommonAdView adView;
    private InterstitialAdListener listener;

    /**
     * displayMode is the requested screen orientation (an ActivityInfo.SCREEN_ORIENTATION_* value).
     */
    public static void start(Context context, CommonAdView view, InterstitialAdListener listener, int displayMode) {
        pendingView = view;
        pendingListener = listener;
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(EXTRA_DISPLAY_MODE, displayMode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = pendingView;
        listener = pendingListener;
        pendingView = null;
        pendingListener = null;
        // Recreated after the process died: the ad view is gone, so there is nothing to show.
        if (adView == null) {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(getIntent().getIntExtra(EXTRA_DISPLAY_MODE, -1));

        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);

        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView == null) {
            return;
        }
        adView.stop();
        if (listener != null) {
            listener.onAdDismissed();
        }
    }
}
