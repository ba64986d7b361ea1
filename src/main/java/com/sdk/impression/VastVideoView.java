/*
 * Displays a downloaded VAST video ad in a landscape layout with skip, countdown, learn-more,
 * mute, progress, sponsored and replay controls, and reports its playback to a tracker and a
 * listener. loadAd must run first: it stores the loader, model and tracker, points the player at
 * the downloaded file, wires this view as the player's state and progress listener, and lays out
 * the controls. From then on the player drives the view through onPlayerStateChanged and
 * onProgressUpdate, which share currentPosition, totalLength and playerState to send quartile,
 * pause, resume and completion events. Clicks from every control pass through one onClick that
 * dispatches on view id. Each control's visibility and margins go through applyViewConfig, using
 * the BrandConfig passed to the constructor.
 */
package com.sdk.impression;

import static com.sdk.imp.player.Mp4Viewer.STATE_COMPLETED;
import static com.sdk.imp.player.Mp4Viewer.STATE_ERROR;
import static com.sdk.imp.player.Mp4Viewer.STATE_PAUSED;
import static com.sdk.imp.player.Mp4Viewer.STATE_PLAYING;
import static com.sdk.imp.player.Mp4Viewer.STATE_RELEASED;
import static com.sdk.imp.player.Mp4Viewer.STATE_STOPPED;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sdk.ad.AdLoader;
import com.sdk.ad.AdResources;
import com.sdk.ad.Events;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.player.Mp4Viewer;
import com.sdk.imp.player.PlayerCallbacks;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.FileUtils;

import java.util.HashMap;

/**
 * Several callbacks dereference vastAgent and adLoader without a null check, so the player
 * listeners and clicks assume loadAd has already succeeded.
 */
public class VastVideoView extends AdVideoView implements View.OnClickListener, PlayerCallbacks.ProgressListener, PlayerCallbacks.StateListener {

    private static final String logTag = AdLoader.class.getSimpleName() + " : " + VastVideoView.class.getSimpleName();

    /**
     * Set in loadAd to the video's length in whole seconds, so the countdown runs down to the end
     * of the video. The skip button is gated on the same value.
     */
    private int skipSeconds = 0;
    /**
     * The last state passed to onPlayerStateChanged. It is written at the end of that method, so
     * checks inside it compare against the previous state.
     */
    private int playerState;
    private boolean muted;
    /**
     * Filled from onProgressUpdate. The countdown divides the position by 1000, so both values are
     * treated as milliseconds.
     */
    private int totalLength;
    private int currentPosition;
    /**
     * Guards the one-time CREATE_VIEW and view-shown tracking on the first accepted progress
     * update.
     */
    private boolean created;
    /**
     * Ensures SKIP tracking and the BS_SKIP report happen at most once, even if the skip button is
     * tapped repeatedly.
     */
    private boolean skipped;
    /**
     * Set while a resume seek is wanted but the player is not yet playing. While it is set,
     * onPlayerStateChanged sends no PAUSE event.
     */
    private boolean resumePending;

    private BrandConfig adConfig;


    private TextView skipView;
    private TextView countdownView;
    private TextView learnMoreView;
    private ProgressBar progressBar;
    private TextView sponsoredView;
    private ImageButton muteButton;
    private RelativeLayout replayLayout;
    private View coverView;
    private View shadowView;
    private AspectRatioRelativeLayout aspectRatioLayout;
    private Mp4Viewer videoPlayer;

    private VastModel vastModel;
    private VastEventTracker vastAgent;

    private View.OnClickListener clickListener;

    private AdLoader adLoader;
    private AdLoader.VideoEventListener eventListener;
    private AdInfo adInfo;
    private String placementId;

    public VastVideoView(Context context, final BrandConfig config) {
        super(context);
        // A null config falls back to a default BrandConfig, so later reads of adConfig fields
        // need no null check.
        adConfig = config != null ? config : new BrandConfig();
        // Inflating with this as the root returns this view. Its touch listener returns true, so
        // any touch that no child handles is consumed here.
        LayoutInflater.from(context).inflate(AdResources.LayoutIds.brand_vc_video_landscape, this).setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        videoPlayer = findViewById(AdResources.IdRes.brand_vc_mp4_viewer);
        skipView = findViewById(AdResources.IdRes.button_skip);
        countdownView = findViewById(AdResources.IdRes.brand_vc_button_seconds);
        learnMoreView = findViewById(AdResources.IdRes.brand_vc_button_learn_more);
        progressBar = findViewById(AdResources.IdRes.brand_vc_progress_bar);
        sponsoredView = findViewById(AdResources.IdRes.brand_vc_sponsored_view);
        muteButton = findViewById(AdResources.IdRes.brand_vc_button_mute_unmute);
        replayLayout = findViewById(AdResources.IdRes.brand_vc_replay_layout);
        coverView = findViewById(AdResources.IdRes.brand_vc_mp4_viewer_cover);
        shadowView = findViewById(AdResources.IdRes.brand_vc_mp4_viewer_shadow);
        aspectRatioLayout = findViewById(AdResources.IdRes.brand_vc_mp4_viewer_container);

        // Every clickable control, and the video surface itself, routes to onClick, which tells
        // them apart by view id.
        findViewById(AdResources.IdRes.brand_vc_replay_button).setOnClickListener(this);
        learnMoreView.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        skipView.setOnClickListener(this);
        videoPlayer.setOnClickListener(this);
        videoPlayer.setViewerReadyListener(new Mp4Viewer.ViewerReadyListener() {
            @Override
            public final void onReady() {
                // A zero volume ratio goes to mute(). Anything else goes to unmute(), which
                // applies the ratio as player volume.
                if ((MediaUtil.getCurrentVolume(getContext()) / MediaUtil.getMaxVolume(getContext())) == 0.0f) {
                    VastVideoView.this.mute();
                } else {
                    VastVideoView.this.unmute();
                }
            }
        });
        // Returning false from a MediaPlayer error listener lets the player go on to its
        // completion handling after the error is reported.
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                if (adLoader != null) {
                    adLoader.reportEvent(Events.EventType.BS_PLAYBACK_ERROR, i, 0);
                }
                return false;
            }
        });
    }

    /**
     * Example: a margin config of left 16 and the rest -1 sets only the left margin and keeps the
     * other three from the layout. With VISIBLE requested and currentPosition below showAfter, the
     * view's visibility is left unchanged rather than hidden.
     */
    private void applyViewConfig(View view, BrandConfig.ViewConfig config, int defaultVisibility) {
        if (view != null && config != null) {
            if (config.enabled) {
                // A visible view only shows once playback has reached its threshold
                if (defaultVisibility == VISIBLE) {
                    if (currentPosition >= config.showAfter) {
                        view.setVisibility(VISIBLE);
                    }
                } else {
                    view.setVisibility(defaultVisibility);
                }
                // The cast assumes each configured view sits directly in a RelativeLayout in the
                // inflated layout.
                RelativeLayout.LayoutParams viewLayout = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (viewLayout != null) {
                    viewLayout.setMargins(config.marginLeft != -1 ? config.marginLeft : viewLayout.leftMargin, config.marginTop != -1 ? config.marginTop : viewLayout.topMargin, config.marginRight != -1 ? config.marginRight : viewLayout.rightMargin, config.marginBottom != -1 ? config.marginBottom : viewLayout.bottomMargin);
                    return;
                }
                return;
            }
            // A disabled config hides the view whatever visibility the caller asked for.
            view.setVisibility(GONE);
        }
    }

    /**
     * Requires vastModel, so it is only valid after a successful loadAd.
     */
    private boolean hasClickUrl() {
        return !TextUtils.isEmpty(vastModel.getClickThrough());
    }

    /**
     * vastAgent and adLoader are both set by loadAd, so adLoader is dereferenced here once
     * vastAgent is known to exist. An impression is recorded on click only when the loader was not
     * preloaded. The video pauses on every click that has a URL.
     */
    private void handleClick() {
        if (hasClickUrl()) {
            if (vastAgent != null) {
                if (eventListener != null) {
                    eventListener.onLearnMore(vastModel.getClickThrough());
                }
                if (!adLoader.isPreloaded()) {
                    vastAgent.reportImpression(getContext());
                }
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.CLICK_TRACKING, totalLength, currentPosition);
                adLoader.reportEvent(Events.EventType.CLICKED, 0, currentPosition);
            }
            pauseVideo();
        }
    }

    /**
     * Both player helpers are null-guarded, unlike the other uses of videoPlayer in this class.
     */
    private void playVideo() {
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    private void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public final void pause() {
        pauseVideo();
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        // On entering playing mid-video, the saved position is restored. If the player is already
        // playing, the seek is posted after 100 ms. Otherwise it is deferred by flagging
        // resumePending.
        if (state == STATE_PLAYING) {
            if (currentPosition == 0) {
                resumePending = false;
            } else if (videoPlayer.getState() == STATE_PLAYING) {
                // Example: after pausing at 8000, a return to playing while the player reports
                // STATE_PLAYING posts seekRunnable, which seeks back to 8000 after 100 ms.
                postDelayed(seekRunnable, 100);
            } else {
                resumePending = true;
            }
        }
        // A pause is reported only when leaving playing for paused, stopped, error or released,
        // with no resume seek pending, partway through the video, and while the tracker reports
        // not completed.
        if (playerState == STATE_PLAYING && !resumePending && (state == STATE_RELEASED || state == STATE_PAUSED || state == STATE_ERROR || state == STATE_STOPPED) && totalLength != this.currentPosition && currentPosition > 0 && !vastAgent.isCompleted()) {
            vastAgent.trackEvent(VastEventTracker.TrackingEvent.PAUSE, totalLength, currentPosition);
        }
        // Completion is reported, then shows the replay layout, the shadow, and learn-more if
        // there is a click URL. Mute, skip and countdown are hidden.
        if (state == STATE_COMPLETED) {
            // Completion tracking runs on every STATE_COMPLETED, including after a replay. The
            // controls are then switched to the end-of-video layout.
            vastAgent.onPlayComplete(totalLength);
            if (eventListener != null) {
                eventListener.onFinished();
            }
            applyViewConfig(replayLayout, adConfig.replay, VISIBLE);
            applyViewConfig(muteButton, adConfig.mute, GONE);
            applyViewConfig(skipView, adConfig.skip, GONE);
            if (hasClickUrl()) {
                applyViewConfig(learnMoreView, adConfig.learnMore, VISIBLE);
            }
            applyViewConfig(countdownView, adConfig.countdown, GONE);
            shadowView.setVisibility(VISIBLE);
        }
        // Stored last so the PAUSE check above still sees the state the player is leaving.
        playerState = state;
    }

    /**
     * Acts only if the player is still playing when the delay expires. It sends RESUME at the
     * saved position, seeks there, and clears resumePending. The replay button removes any pending
     * run.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerState == STATE_PLAYING) {
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.RESUME, totalLength, currentPosition);
                String str = VastVideoView.logTag;
                new StringBuilder("onStateInUiThread: seekTo = ").append(currentPosition);
                videoPlayer.seekTo(currentPosition);
                resumePending = false;
            }
        }
    };
    /**
     * These flags make each quartile callback to eventListener fire once. Nothing shown resets
     * them, so a replay does not repeat them.
     */
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    /**
     * Despite the name, it holds the local video path, which the background task uses to grab a
     * cover frame.
     */
    private String imageUrl;

    @Override
    public final void onProgressUpdate(int total, int position) {
        new StringBuilder("onProgressInUiThread: totalLength = ").append(total).append("; currentPosition = ").append(position);
        // totalLength is refreshed on every update, even those rejected just below.
        totalLength = total;
        // Updates that move backwards are ignored once playback has a position. Example: with
        // currentPosition 8000, an update at 7900 is dropped.
        if (currentPosition == 0 || position >= currentPosition) {
            // While currentPosition is 0, for example after loadAd or a replay, an update beyond
            // 500 is dropped entirely, so tracking restarts only from one at 500 or below.
            if (currentPosition == 0 && position > 500) {
                return;
            }
            currentPosition = position;
            int totalLength2 = totalLength;
            if (totalLength2 > 0 && position > 0) {
                // The divisions by 1000 cancel, leaving position / total. Example: total 20000,
                // position 6000 gives 0.3, which falls in the first-quartile band.
                float f = ((((float) position) * 1.0f) / 1000.0f) / ((((float) totalLength2) * 1.0f) / 1000.0f);
                // The tracker's event is sent on every update inside a band. Only the listener
                // callback is limited to once by the flags.
                if (f >= 0.25f && f < 0.5f) {
                    vastAgent.trackEvent(VastEventTracker.TrackingEvent.FIRSTQUARTILE, totalLength2, position);
                    if (!firstQuartileSent) {
                        firstQuartileSent = true;
                        if (eventListener != null) {
                            eventListener.onVideoProgress(0.25f);
                        }
                    }
                } else if (f >= 0.5f && f < 0.75f) {
                    vastAgent.trackEvent(VastEventTracker.TrackingEvent.MIDPOINT, totalLength2, position);
                    if (!midpointSent) {
                        midpointSent = true;
                        if (eventListener != null) {
                            eventListener.onVideoProgress(0.5f);
                        }
                    }
                } else if (f >= 0.75f && f <= 1.0f) {
                    vastAgent.trackEvent(VastEventTracker.TrackingEvent.THIRDQUARTILE, totalLength2, position);
                    if (!thirdQuartileSent) {
                        thirdQuartileSent = true;
                        if (eventListener != null) {
                            eventListener.onVideoProgress(0.75f);
                        }
                    }
                }
            }
            // Runs on the first accepted update, with the view-creation event stamped at position
            // 0.
            if (!created) {
                created = true;
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.CREATE_VIEW, totalLength, 0);
                vastAgent.trackViewShown(totalLength);
            }
            // Progress is forwarded only in playing or completed states, judged by the last state
            // change rather than the player's live state.
            if (playerState == STATE_PLAYING || playerState == STATE_COMPLETED) {
                vastAgent.trackProgress(total, position);
            }
            if (position != 0) {
                // Example: skipSeconds 15 and position 4300 give 15 - 4 = 11, shown as "11s". At
                // zero or below, the text and visibility are left as they were.
                int countdown = skipSeconds - (position / 1000);
                if (countdown > 0) {
                    countdownView.setText(String.format("%ds", countdown));
                    applyViewConfig(countdownView, adConfig.countdown, VISIBLE);
                }
            }
            if (totalLength > 0) {
                // The maximum is reset on every update because totalLength can change between
                // callbacks.
                progressBar.setMax(totalLength);
                progressBar.setProgress(position);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The external listener sees every click first, including skip taps that the gate below
        // then rejects.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
        int id2 = view.getId();
        if (id2 == AdResources.IdRes.button_skip) {
            // A skip is accepted if the loader reports enabled, or once the position reaches
            // skipSeconds in milliseconds. Example: with skipSeconds 15, a tap at 14999 returns
            // early unless the loader is enabled.
            if (!(adLoader.isEnabled() || currentPosition >= skipSeconds * 1000)) {
                return;
            }
            if (eventListener != null) {
                // onSkip fires on every accepted tap, while tracking is limited by skipped.
                eventListener.onSkip();
            }
            if (!skipped) {
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.SKIP, totalLength, currentPosition);
                adLoader.reportEvent(Events.EventType.BS_SKIP, 0, currentPosition);
                skipped = true;
            }
            pauseVideo();
        } else if (id2 == AdResources.IdRes.brand_vc_button_learn_more) {
            handleClick();
        } else if (id2 == AdResources.IdRes.brand_vc_button_mute_unmute) {
            // Mute toggling is only accepted while playing.
            if (playerState == STATE_PLAYING) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (id2 == AdResources.IdRes.brand_vc_replay_button) {
            // Cancelling the pending seek and zeroing the position means the next switch to
            // playing clears resumePending instead of seeking back to the old spot.
            removeCallbacks(seekRunnable);
            currentPosition = 0;
            coverView.setVisibility(GONE);
            shadowView.setVisibility(GONE);
            playVideo();
            applyViewConfig(replayLayout, adConfig.replay, GONE);
            applyViewConfig(learnMoreView, adConfig.learnMore, GONE);
            applyViewConfig(muteButton, adConfig.mute, VISIBLE);
            if (eventListener != null) {
                eventListener.onReplay();
            }
        } else if (id2 == AdResources.IdRes.brand_vc_mp4_viewer) {
            handleClick();
        }
    }

    /**
     * Cleared on the first visible window, so GET_VIEW, markImpressed and onImpression happen once
     * per view instance.
     */
    private boolean firstVisibility = true;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The impression is reported only on the first time the window becomes visible. Any call
        // here needs adLoader, which loadAd sets.
        if (visibility == VISIBLE && firstVisibility) {
            firstVisibility = false;
            adLoader.reportEvent(Events.EventType.GET_VIEW, 0, 0);
            if (vastModel != null) {
                vastModel.markImpressed();
            }
            if (eventListener != null) {
                eventListener.onImpression();
            }
        }
        // The aspect ratio is re-read from the loader on every window visibility change, visible
        // or not.
        setVideoAspectRatio(adLoader.getVideoAspectRatio());
    }

    @Override
    public final void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void setVideoAspectRatio(float f) {
        aspectRatioLayout.setAspectRatio(f);
    }

    public final void setEventListener(AdLoader.VideoEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Returns false if any required input is null, the file for adInfo.getAd() is missing, or the
     * player rejects the path. After the null check, the loader, model and tracker are already
     * stored even when a later step fails.
     */
    public final boolean loadAd(AdLoader adLoader, String placementId, AdInfo adInfo, HashMap<String, String> downloadedAssets, VastModel vastModel, String lockPackage) {
        if (adInfo == null || downloadedAssets == null || vastModel == null) {
            return false;
        }
        this.adLoader = adLoader;
        this.adInfo = adInfo;
        this.placementId = placementId;
        this.vastModel = vastModel;
        vastAgent = new VastEventTracker(vastModel);
        vastAgent.setLockPackage(lockPackage);
        String videoUrl = downloadedAssets.get(adInfo.getAd());
        if (!FileUtils.fileExists(videoUrl) || !videoPlayer.setVideoPath(videoUrl)) {
            return false;
        }
        imageUrl = videoUrl;
        videoPlayer.prepare();
        // The player's duration comes from the model timestamp cast to int, which resume also
        // compares against currentPosition.
        videoPlayer.setDuration((int) vastModel.getTimestamp());
        // Playback always starts silent. The viewer-ready listener then mutes or unmutes based on
        // the device volume.
        videoPlayer.setVolume(0.0f, 0.0f);
        muted = true;
        muteButton.setImageResource(muted ? AdResources.DrawableIds.brand_volume_off : AdResources.DrawableIds.brand_volume_on);
        videoPlayer.setStateListener(this);
        videoPlayer.setProgressListener(this);
        if (hasClickUrl()) {
            String buttonText = vastModel.getButtonText();
            if (TextUtils.isEmpty(buttonText)) {
                // The text falls back from the model's button text, to the string resource, to the
                // literal if the resource lookup throws.
                buttonText = "LEARN MORE";
                try {
                    buttonText = getContext().getString(AdResources.StringIds.brand_learn_more_text);
                } catch (Exception e) {
                }
            }
            learnMoreView.setText(buttonText);
        }
        skipSeconds = MediaUtil.getVideoDurationSeconds(videoUrl);
        countdownView.setText(String.format("%ds", skipSeconds));
        // A showAfter of -1 means unset and defaults to skipSeconds. applyViewConfig compares that
        // value directly against currentPosition.
        if (adConfig.replay.showAfter == -1) {
            adConfig.replay.showAfter = skipSeconds;
        }
        if (adConfig.learnMore.showAfter == -1) {
            adConfig.learnMore.showAfter = skipSeconds;
        }
        // Initial layout: replay and learn-more are hidden, and the rest are shown subject to
        // their own configs and thresholds.
        applyViewConfig(replayLayout, adConfig.replay, GONE);
        applyViewConfig(learnMoreView, adConfig.learnMore, GONE);
        applyViewConfig(muteButton, adConfig.mute, VISIBLE);
        applyViewConfig(progressBar, adConfig.progressBar, VISIBLE);
        applyViewConfig(sponsoredView, adConfig.sponsored, VISIBLE);
        applyViewConfig(skipView, adConfig.skip, VISIBLE);
        applyViewConfig(countdownView, adConfig.countdown, VISIBLE);
        // The first frame is extracted off the UI thread. Any failure yields null, and
        // onPostExecute then leaves the cover background unchanged.
        BackgroundExecutor.execute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected final Object doInBackground(Object... params) {
                try {
                    return MediaUtil.getVideoFrame(imageUrl);
                } catch (Throwable th) {
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object obj) {
                if (obj != null && obj instanceof Bitmap) {
                    // setBackground exists from API 16. Older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        coverView.setBackground(new BitmapDrawable((Bitmap) obj));
                    } else {
                        coverView.setBackgroundDrawable(new BitmapDrawable((Bitmap) obj));
                    }
                }
            }
        });
        return true;
    }

    @Override
    public final void resume() {
        // With no model, timestamp stays 0, so playback resumes only while totalLength is still 0.
        long timestamp = 0;
        if (vastModel != null) {
            timestamp = vastModel.getTimestamp();
        }
        // With no known length, or a position still short of the model timestamp, playback is
        // handed to playVideo. Past it, the end-of-video layout is restored instead.
        if (totalLength == 0 || currentPosition < timestamp) {
            playVideo();
        } else if (currentPosition > 0 && currentPosition >= timestamp) {
            applyViewConfig(replayLayout, adConfig.replay, VISIBLE);
            applyViewConfig(muteButton, adConfig.mute, GONE);
            applyViewConfig(skipView, adConfig.skip, GONE);
            if (hasClickUrl()) {
                applyViewConfig(learnMoreView, adConfig.learnMore, VISIBLE);
            }
            applyViewConfig(countdownView, adConfig.countdown, GONE);
            shadowView.setVisibility(VISIBLE);
        }
    }

    @Override
    public final void mute() {
        // Repeated calls do nothing once muted, so MUTE is tracked only on a real transition.
        if (!muted) {
            videoPlayer.setVolume(0.0f, 0.0f);
            muted = true;
            muteButton.setImageResource(AdResources.DrawableIds.brand_volume_off);
            vastAgent.trackEvent(VastEventTracker.TrackingEvent.MUTE, totalLength, currentPosition);
        }
    }

    @Override
    public final void unmute() {
        // The player volume is always set to the device ratio, but muted is cleared only if the
        // ratio is above 0. Example: a ratio of 0 leaves muted true, with no icon change and no
        // UNMUTE event.
        float currentVolume = MediaUtil.getCurrentVolume(getContext()) / MediaUtil.getMaxVolume(getContext());
        videoPlayer.setVolume(currentVolume, currentVolume);
        if (muted) {
            boolean stillMuted;
            if (currentVolume > 0.0f) {
                stillMuted = false;
            } else {
                stillMuted = true;
            }
            muted = stillMuted;
            if (!muted) {
                muteButton.setImageResource(AdResources.DrawableIds.brand_volume_on);
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.UNMUTE, totalLength, currentPosition);
            }
        }
    }

    @Override
    public final VastEventTracker getVastAgent() {
        return vastAgent;
    }

    @Override
    public final View getVideoView() {
        return videoPlayer;
    }

    @Override
    public final View getSkipView() {
        return skipView;
    }

    @Override
    public final View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public final View getLearnMoreView() {
        return learnMoreView;
    }

    @Override
    public final View getMuteView() {
        return muteButton;
    }

    @Override
    public final View getProgressBarView() {
        return progressBar;
    }

    @Override
    public final View getReplayView() {
        return replayLayout;
    }
}
