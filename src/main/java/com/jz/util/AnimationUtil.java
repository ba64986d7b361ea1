/*
 * Static helpers that stop a view's animation or start a linear spin around the view's own centre,
 * replacing whatever animation the view was running.
 */
package com.jz.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationUtil {
    // 清除动画
    public static void clearAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }
	
    // 旋转
    public static void rotate(View view, Float startValue, Float endValue, int duration, int repeat) {
        // Both pivots are 0.5 relative to the view itself, so the view turns in place around its
        // centre.
        RotateAnimation rotate = new RotateAnimation(startValue, endValue, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new LinearInterpolator()); // 保持匀速旋转
        rotate.setRepeatMode(Animation.RESTART);
        // repeat counts extra runs after the first, e.g. 2 gives three turns from startValue to
        // endValue, and Animation.INFINITE spins until clearAnimation is called.
        rotate.setRepeatCount(repeat);
        if (view != null) {
            clearAnimation(view);
            view.startAnimation(rotate);
        }
    }
}
