package com.sdk.impression;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sdk.utils.internal.PicksTransparentActivity;

/**
 * The loading screen shown while a click URL resolves to the market. It goes away once something
 * (the market) covers it.
 */
public class PicksLoadingActivity extends Activity {

    /** Set once the user has unlocked the device while PicksTransparentActivity waited for it. */
    public static volatile boolean unlocked;

    public static void show(Context context) {
        Intent intent = new Intent(context, PicksLoadingActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the activity that waits for the device to be unlocked. */
    public static void launch(Context context) {
        PicksTransparentActivity.launch(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
