/*
 * Abstract RelativeLayout for a video ad: subclasses must expose the views its controls and
 * overlays need, plus the VastEventTracker, and must handle mute and aspect ratio. Pause, resume
 * and click listening do nothing unless a subclass overrides them.
 */
package com.sdk.impression;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class AdVideoView extends RelativeLayout {
    public AdVideoView(Context context) {
        super(context);
    }
    public abstract View getVideoView();
    public abstract View getReplayView();
    public abstract View getSkipView();
    public abstract View getSponsoredView();
    public abstract View getMuteView();
    public abstract View getLearnMoreView();
    public abstract View getProgressBarView();
    public abstract VastEventTracker getVastAgent();

    public void pause() {}
    public void resume() {}
    public void setClickListener(OnClickListener listener) {}
    public abstract void mute();
    public abstract void unmute();
    public abstract void setVideoAspectRatio(float ratio);
}
