/*
 * Plays a bound local video ad in an inflated layout and reports its playback to a
 * VastEventTracker, the AdLoader and an optional VideoEventListener. bind() sets the file path on
 * the Mp4Viewer, prepares it and registers this view as its state and progress listener. The
 * viewer's callbacks then update the shared fields playerState, currentPosition, totalLength and
 * buffering. applyViewConfig compares currentPosition with each control's showAfter to show or
 * hide the controls. bind() must succeed before clicks, mute toggles, resume() or window
 * visibility events, because those paths dereference adLoader, vastAgent and vastModel.
 */
package com.sdk.impression;

import static com.sdk.imp.player.Mp4Viewer.STATE_COMPLETED;
import static com.sdk.imp.player.Mp4Viewer.STATE_ERROR;
import static com.sdk.imp.player.Mp4Viewer.STATE_PAUSED;
import static com.sdk.imp.player.Mp4Viewer.STATE_PLAYING;
import static com.sdk.imp.player.Mp4Viewer.STATE_RELEASED;
import static com.sdk.imp.player.Mp4Viewer.STATE_STOPPED;
import static com.sdk.ad.AdResources.LayoutIds.brand_vc_video;
import static com.sdk.ad.AdResources.IdRes.*;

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
import com.sdk.ad.AdResources.DrawableIds;
import com.sdk.ad.AdResources.StringIds;
import com.sdk.ad.Events.EventType;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.player.Mp4Viewer;
import com.sdk.imp.player.PlayerCallbacks;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.FileUtils;

import java.util.HashMap;

public class BrandVideoView extends AdVideoView implements View.OnClickListener, PlayerCallbacks.ProgressListener, PlayerCallbacks.StateListener
{
    private static final String logTag = AdLoader.class.getSimpleName() + " : " + BrandVideoView.class.getSimpleName();
    private BrandConfig config;
    private AdLoader adLoader;
    private String adIdentifier;
    /**
     * Last state received by onPlayerStateChanged. It is written only at the end of that method,
     * so the PAUSE check there compares the previous state with the new one.
     */
    private int playerState;
    /**
     * Whole-second duration read from the media file in bind(). It feeds the countdown text and,
     * multiplied by 1000, the position the skip button waits for.
     */
    private int durationSeconds = 0;
    /**
     * True while a restart at a nonzero position waits for the viewer to report playing. It
     * suppresses PAUSE tracking until seekRunnable or a fresh start at position 0 clears it.
     */
    private boolean buffering;

    /**
     * Makes SKIP tracking and BS_SKIP reporting happen once per instance. The onSkip callback
     * still fires on every accepted skip click.
     */
    private boolean skipped;
    private View.OnClickListener externalClickListener;
    private AdLoader.VideoEventListener playbackListener;


    public BrandVideoView(Context context, BrandConfig config)
    {
        super(context);
        // A null config becomes a default BrandConfig, so config.replay, config.skip and the other
        // entries can be dereferenced. bind() writes showAfter values back into this object.
        this.config = config == null ? new BrandConfig() : config;
        init(context);
    }

    private void init(final Context context)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // With a root, inflate returns that root, which is this view. Its touch listener returns
        // true, consuming any touch no child handled.
        inflater.inflate(brand_vc_video, this).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        this.videoViewer = this.findViewById(brand_vc_mp4_viewer);
        this.skipButton = this.findViewById(button_skip);
        this.countdownText = this.findViewById(brand_vc_button_seconds);
        this.learnMoreButton = this.findViewById(brand_vc_button_learn_more);
        this.progressBar = this.findViewById(brand_vc_progress_bar);
        this.sponsoredText = this.findViewById(brand_vc_sponsored_view);
        this.muteButton = this.findViewById(brand_vc_button_mute_unmute);
        this.replayLayout = this.findViewById(brand_vc_replay_layout);
        this.coverView = this.findViewById(brand_vc_mp4_viewer_cover);
        this.shadowView = this.findViewById(brand_vc_mp4_viewer_shadow);
        // The replay button is reached only by id. All five clickable views share onClick, which
        // dispatches on the view id.
        this.findViewById(brand_vc_replay_button).setOnClickListener(this);
        this.learnMoreButton.setOnClickListener(this);
        this.muteButton.setOnClickListener(this);
        this.skipButton.setOnClickListener(this);
        this.videoViewer.setOnClickListener(this);
        this.videoViewer.setViewerReadyListener(new Mp4Viewer.ViewerReadyListener() {
            @Override
            public void onReady() {
                // Ratio of current to maximum system volume. At zero, mute() keeps the player
                // muted; otherwise unmute() applies the ratio as the player volume.
                float volume = MediaUtil.getCurrentVolume(getContext()) / MediaUtil.getMaxVolume(getContext());
                if (volume == 0) {
                    mute();
                } else {
                    unmute();
                }
            }
        });

        // The adLoader check lets playback errors raised before bind() pass without a report.
        // Under the MediaPlayer.OnErrorListener contract, returning false means the error was not
        // handled.
        this.videoViewer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (adLoader != null) {
                    adLoader.reportEvent(EventType.BS_PLAYBACK_ERROR, what, 0);
                }
                return false;
            }
        });
    }


    /**
     * Aspect ratio requests are ignored, so sizing comes only from the inflated layout.
     */
    @Override
    public void setVideoAspectRatio(float aspectRatio)
    {
    }

    /**
     * Shows a frame extracted from the media file in bind(). It is hidden when replay starts.
     */
    private View coverView;

    /**
     * Pausing stops the viewer. resume() later calls play() again or shows the end screen.
     */
    public @Override void pause()
    {
        this.stopPlayback();
    }

    private void startPlayback()
    {
        if (this.videoViewer != null)
            this.videoViewer.play();
    }

    private void stopPlayback()
    {
        if (this.videoViewer != null)
            this.videoViewer.stop();
    }

    /**
     * Playing is the state this class treats as active: RESUME seeking, PAUSE tracking,
     * progress tracking and mute toggling all key on it. Completed shows the end screen.
     */
    public @Override void onPlayerStateChanged(int state)
    {
        if ( state == STATE_PLAYING ) {
            // At position 0 playback is fresh. If the viewer already reports playing, a seek back to the
            // last accepted position runs 100 ms later. Otherwise the view is marked as buffering,
            // which blocks the PAUSE event below.
            if (currentPosition == 0) {
                buffering = false;
            } else if (videoViewer.getState() == STATE_PLAYING) {
                postDelayed(seekRunnable, 100);
            } else {
                buffering = true;
            }
        }
        // PAUSE is sent only when leaving playing without buffering, for paused, stopped, error or
        // released, and only mid-video: position above 0 and not equal to the total length.
        if ( (playerState == STATE_PLAYING && !buffering) && (state == STATE_RELEASED || state == STATE_PAUSED ||
         state == STATE_ERROR || state == STATE_STOPPED) && this.totalLength != this.currentPosition && this.currentPosition > 0 && !this.vastAgent.isCompleted() )
            this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.PAUSE, this.totalLength, this.currentPosition);

        // Completion shows the end screen. The learn more button is requested only when the model
        // has a click-through URL.
        if (state == STATE_COMPLETED)
        {
            this.vastAgent.onPlayComplete(this.totalLength);

            if (this.playbackListener != null)
                this.playbackListener.onFinished();

            // The replay layout appears only once currentPosition has reached replay.showAfter.
            // Otherwise it keeps its current visibility.
            this.applyViewConfig(this.replayLayout, this.config.replay, View.VISIBLE);
            this.applyViewConfig(this.muteButton, this.config.mute, View.GONE);
            this.applyViewConfig(this.skipButton, this.config.skip, View.GONE);

            if (this.hasLearnMore())
                this.applyViewConfig(this.learnMoreButton, this.config.learnMore, View.VISIBLE);

            this.applyViewConfig(this.countdownText, this.config.countdown, View.GONE);

            this.shadowView.setVisibility(View.VISIBLE);
        }
        // Stored after the checks above so that each check sees the state being left.
        this.playerState = state;
    }

    // Seeks back to the last reported position once playback has restarted
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is rechecked when the delayed run happens. If playback stopped within the
            // 100 ms, neither RESUME nor the seek occurs.
            if (playerState == STATE_PLAYING) {
                vastAgent.trackEvent(VastEventTracker.TrackingEvent.RESUME, totalLength, currentPosition);
                new StringBuilder("onStateInUiThread: seekTo = ").append(currentPosition);
                // Seeking to the last accepted position restores the point where playback left
                // off. Clearing buffering re-enables PAUSE tracking.
                videoViewer.seekTo(currentPosition);
                buffering = false;
            }
        }
    };

    /**
     * Both hold the values the viewer reports. The countdown divides currentPosition by 1000, so
     * it treats them as milliseconds.
     */
    private int totalLength;
    private int currentPosition;
    /**
     * These flags gate only the listener's onVideoProgress calls. The tracker receives the
     * quartile event on every update that falls in the band.
     */
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    /**
     * Set on the first accepted progress update, so CREATE_VIEW, FULL_SCREEN and trackViewShown
     * each fire once per instance.
     */
    private boolean viewCreated;
    private boolean viewEventPending = true;

    public @Override void onProgressUpdate(int totalLength, int currentPosition)
    {
        new StringBuilder("onProgressInUiThread: totalLength = ").append(totalLength).append("; currentPosition = ").append(currentPosition);

        // totalLength is stored even when the position filter below rejects the update.
        this.totalLength = totalLength;

        // Once a position is accepted, earlier positions are dropped. For example, at 3000 an
        // update of 2500 is ignored.
        if (this.currentPosition != 0 && currentPosition < this.currentPosition)
            return;
        // From position 0, the first accepted update must be at most 500. After replay resets to
        // 0, a stale update of 12000 is dropped until the viewer reports an early position.
        if (this.currentPosition == 0 && currentPosition > 500) {
            return;
        }
        this.currentPosition = currentPosition;

        if (totalLength > 0 && currentPosition > 0)
        {
            // Dividing both values by 1000 cancels out, so this is currentPosition over
            // totalLength. For example, 7500 of 30000 gives 0.25, the first quartile band.
            float passedFraction = ((currentPosition * 1.0f) / 1000) / ((totalLength * 1.0f) / 1000);

            // The bands are half-open, and any fraction above 1.0 matches none. If updates jump
            // from 0.2 to 0.6, the first band is never hit and its 0.25 callback never fires.
            if (passedFraction >= 0.25f && passedFraction < 0.5f) {
                this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.FIRSTQUARTILE, totalLength, currentPosition);

                if (this.firstQuartileReported == false)
                {
                    this.firstQuartileReported = true;

                    if (this.playbackListener != null)
                        this.playbackListener.onVideoProgress(0.25f);
                }
            }
            else if (passedFraction >= 0.5f && passedFraction < 0.75f)
            {
                this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.MIDPOINT, totalLength, currentPosition);

                if (this.midpointReported == false)
                {
                    this.midpointReported = true;

                    if (this.playbackListener != null)
                        this.playbackListener.onVideoProgress(0.50f);
                }
            }
            else if (passedFraction >= 0.75f && passedFraction <= 1.0f)
            {
                this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.THIRDQUARTILE, totalLength, currentPosition);

                if (this.thirdQuartileReported == false)
                {
                    this.thirdQuartileReported = true;

                    if (this.playbackListener != null)
                        this.playbackListener.onVideoProgress(0.75f);
                }
            }
        }



        // Only updates that pass the position filter reach this point. These view events are sent
        // with position 0.
        if (this.viewCreated == false)
        {
            this.viewCreated = true;
            this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.CREATE_VIEW, this.totalLength, 0);
            this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.FULL_SCREEN, this.totalLength, 0);

            this.vastAgent.trackViewShown(this.totalLength);
        }

        // Progress goes to the tracker only while playing or completed. It is not sent while
        // paused, stopped or before the first state change.
        if (this.playerState == STATE_PLAYING || this.playerState == STATE_COMPLETED)
            this.vastAgent.trackProgress(totalLength, currentPosition);

        // Remaining time uses integer seconds. With durationSeconds 30 and position 12400 it is 30
        // - 12 = 18, shown as "18s". At zero or below, the text keeps its last value.
        if (currentPosition != 0) {
            final int remainingSeconds = durationSeconds - (currentPosition / 1000);
            if (remainingSeconds > 0) {
                this.countdownText.setText(String.format("%ds", remainingSeconds));
                this.applyViewConfig(this.countdownText, this.config.countdown, View.VISIBLE);
            }
        }
        // The bar's maximum is reset on every update, so a changed totalLength rescales it.
        if (totalLength > 0) {
            this.progressBar.setMax(totalLength);
            this.progressBar.setProgress(currentPosition);
        }
    }

    /**
     * The external listener runs first for every click on a managed view, even a skip click that
     * is then ignored.
     */
    public @Override void setClickListener(final OnClickListener listener)
    {
        this.externalClickListener = listener;
    }

    public void setPlaybackListener(final AdLoader.VideoEventListener listener)
    {
        this.playbackListener = listener;
    }

    private AdInfo adInfo;
    private String mediaUrl;
    private VastEventTracker vastAgent;
    private VastModel vastModel;

    //Initialize and bind ad data source to the view
    public boolean bind(final AdLoader adLoader, final String adIdentifier, final AdInfo adInfo, final HashMap<String, String> sourceMap, final VastModel vastModel, final String name)
    {
        boolean result = false;

        // Only adInfo, sourceMap and vastModel are checked. adLoader and adIdentifier are stored
        // as given.
        if (adInfo != null && sourceMap != null && vastModel != null)
        {
            this.adLoader = adLoader;
            this.adInfo = adInfo;
            this.adIdentifier = adIdentifier;
            this.vastModel = vastModel;

            // Each successful entry here builds a new tracker, replacing any earlier one.
            this.vastAgent = new VastEventTracker(this.vastModel);
            this.vastAgent.setLockPackage(name);

            // The media path is looked up in sourceMap under the key returned by adInfo.getAd().
            final String mediaUrl = sourceMap.get(adInfo.getAd());

            // If this returns false, adLoader, adInfo, vastModel and vastAgent have already been
            // replaced.
            if (!FileUtils.fileExists(mediaUrl))
                return false;
            if (!this.videoViewer.setVideoPath(mediaUrl))
                return false;
            else {
                this.mediaUrl = mediaUrl;
                    this.videoViewer.prepare();
                    // The model timestamp, cast to int, is the viewer duration. resume() uses it
                    // as the end limit.
                    this.videoViewer.setDuration((int) this.vastModel.getTimestamp());
                    // Playback always begins muted. From here mute() returns early, and only
                    // unmute() can unmute.
                    this.videoViewer.setVolume(0f, 0);
                    this.muted = true;
                    this.muteButton.setImageResource(this.muted ? DrawableIds.brand_volume_off : DrawableIds.brand_volume_on);
                    this.videoViewer.setStateListener(this);
                    this.videoViewer.setProgressListener(this);

                    // The label comes from the model's button text. If that is empty, the string
                    // resource is used, and the literal fallback remains if the resource lookup
                    // throws.
                    if (this.hasLearnMore()) {
                        String learnMoreTxt = vastModel.getButtonText();
                        if (TextUtils.isEmpty(learnMoreTxt)) {
                            learnMoreTxt = "LEARN MORE";
                            try {
                                learnMoreTxt = getContext().getString(StringIds.brand_learn_more_text);
                            } catch (Exception e) {}
                        }
                        this.learnMoreButton.setText(learnMoreTxt);
                    }

                // Try to extract duration from the video file.
                    final int effectiveDuration = MediaUtil.getVideoDurationSeconds(mediaUrl);
                    durationSeconds = effectiveDuration;
                    this.countdownText.setText(String.format("%ds", durationSeconds));


                    // A showAfter of -1 is replaced by the file duration in seconds, the value
                    // applyViewConfig then compares with currentPosition.
                    if (this.config.replay.showAfter == -1)
                        this.config.replay.showAfter = effectiveDuration;

                    if (this.config.learnMore.showAfter == -1)
                        this.config.learnMore.showAfter = effectiveDuration;
                    // This is the initial layout. Replay and learn more are hidden. The other
                    // controls are requested visible, but only those whose showAfter is at most
                    // the current position appear now.
                    this.applyViewConfig(this.replayLayout, this.config.replay, View.GONE);
                    this.applyViewConfig(this.learnMoreButton, this.config.learnMore, View.GONE);
                    this.applyViewConfig(this.muteButton, this.config.mute, View.VISIBLE);
                    this.applyViewConfig(this.progressBar, this.config.progressBar, View.VISIBLE);
                    this.applyViewConfig(this.sponsoredText, this.config.sponsored, View.VISIBLE);
                    this.applyViewConfig(this.skipButton, this.config.skip, View.VISIBLE);
                    this.applyViewConfig(this.countdownText, this.config.countdown, View.VISIBLE);
                // bind() reports success before the cover frame is extracted. The frame loads
                // asynchronously.
                result = true;

                BackgroundExecutor.execute(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        // Any failure while extracting the frame yields null, and the cover
                        // background is then left unchanged.
                        try {
                            return MediaUtil.getVideoFrame(mediaUrl);
                        } catch (final Throwable e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        if (o != null && o instanceof Bitmap) {
                            // setBackground exists from API 16. Older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                coverView.setBackground(new BitmapDrawable((Bitmap) o));
                            } else {
                                coverView.setBackgroundDrawable(new BitmapDrawable((Bitmap) o));
                            }
                        }
                    }
                });

            }
        }

        return result;
    }

    public @Override void resume()
    {

        // The timestamp is also what bind() passes as the viewer duration. If nothing has played
        // or the position is below it, playback restarts. Otherwise the end screen is shown. With
        // no vastModel the limit is 0.
        final long finishSkipLimit = (this.vastModel != null) ? this.vastModel.getTimestamp() : 0;
        if ((this.totalLength == 0) || (this.currentPosition < finishSkipLimit)) {
            this.startPlayback();
        } else if (this.currentPosition > 0 && this.currentPosition >= finishSkipLimit) {
            this.applyViewConfig(this.replayLayout, this.config.replay, View.VISIBLE);
            this.applyViewConfig(this.muteButton, this.config.mute, View.GONE);
            this.applyViewConfig(this.skipButton, this.config.skip, View.GONE);

            if (this.hasLearnMore())
                this.applyViewConfig(this.learnMoreButton, this.config.learnMore, View.VISIBLE);

            this.applyViewConfig(this.countdownText, this.config.countdown, View.GONE);
            this.shadowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires bind() to have set vastModel. Before that, this dereferences null.
     */
    private boolean hasLearnMore()
    {
        return TextUtils.isEmpty(this.vastModel.getClickThrough()) == false;
    }

    /**
     * A config with enabled false forces GONE. A VISIBLE request is deferred until currentPosition
     * >= showAfter and leaves the view unchanged until then. Other states apply directly. A margin
     * of -1 keeps the current value. The parent must supply RelativeLayout.LayoutParams.
     */
    private void applyViewConfig(final View target, final BrandConfig.ViewConfig config, final int state)
    {
        if (target != null && config != null)
        {
            if (config.enabled)
            {
                if (state == View.VISIBLE)
                {
                    if (this.currentPosition >= config.showAfter)
                        target.setVisibility(View.VISIBLE);
                } else
                    target.setVisibility(state);

                // Margins are edited on the existing params object. A value of -1 in any config
                // margin keeps that side unchanged.
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();

                if (params != null)
                    params.setMargins(config.marginLeft != -1 ? config.marginLeft : params.leftMargin, config.marginTop != -1 ? config.marginTop : params.topMargin, config.marginRight != -1 ? config.marginRight : params.rightMargin, config.marginBottom != -1 ? config.marginBottom : params.bottomMargin);
            } else
                target.setVisibility(View.GONE);
        }
    }

    private void handleClick()
    {
        // Without a click-through URL, clicks on the video or the learn more button do nothing,
        // and playback is not stopped.
        if (this.hasLearnMore() == false)
            return;

        if (this.vastAgent != null) {
            if (this.playbackListener != null)
                this.playbackListener.onLearnMore(this.vastModel.getClickThrough());

            // The impression is reported on click only when the loader is not preloaded.
            if (!adLoader.isPreloaded()) {
                this.vastAgent.reportImpression(getContext());
            }

            this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.CLICK_TRACKING, this.totalLength, this.currentPosition);
            adLoader.reportEvent(EventType.CLICKED, 0, currentPosition);

        }

        // Playback stops after any click that has a click-through URL, even when vastAgent is
        // null.
        this.stopPlayback();
    }

    // Implementation of interface View.OnClickListener
    public @Override void onClick(View view)
    {
        if (this.externalClickListener != null)
            this.externalClickListener.onClick(view);

        // Dispatch is by view id from the inflated layout. A click on any other view runs only the
        // external listener.
        final int id = view.getId();

        if (id == button_skip)
        {
            // When adLoader.isEnabled() is false, skip is ignored until the position reaches the
            // file duration. For example, a 30-second file needs position 30000.
            if(!adLoader.isEnabled() && currentPosition < (durationSeconds * 1000))
                return;
            if (this.playbackListener != null)
                this.playbackListener.onSkip();

            if (this.skipped == false)
            {
                this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.SKIP, this.totalLength, this.currentPosition);
                adLoader.reportEvent(EventType.BS_SKIP, 0, currentPosition);
                this.skipped = true;
            }

            this.stopPlayback();
        }
        else if(id == brand_vc_button_learn_more)
        {
            this.handleClick();
        }
        else if (id == brand_vc_button_mute_unmute)
        {
            // Mute toggling works only while playing: unmute() unmutes and mute() mutes.
            if (this.playerState == STATE_PLAYING)
            {
                if (this.muted)
                    this.unmute();
                else
                    this.mute();
            }
        }
        else if (id == brand_vc_replay_button)
        {
            // The pending seek is removed so it cannot restore the old position. Resetting the
            // position to 0 lets the progress filter accept early updates again. The quartile
            // flags and skipped are not reset, so their callbacks do not repeat.
            this.removeCallbacks(seekRunnable);
            this.currentPosition = 0;
            this.coverView.setVisibility(View.GONE);
            this.shadowView.setVisibility(View.GONE);
            this.startPlayback();
            // The end-screen controls are hidden again, and the mute button is requested visible.
            this.applyViewConfig(this.replayLayout, this.config.replay, View.GONE);
            this.applyViewConfig(this.learnMoreButton, this.config.learnMore, View.GONE);
            this.applyViewConfig(this.muteButton, this.config.mute, View.VISIBLE);

            if (this.playbackListener != null)
                this.playbackListener.onReplay();
        }
        else if (id == brand_vc_mp4_viewer)
        {
            // A tap on the video surface behaves like the learn more button.
            this.handleClick();
        }
    }

    private boolean muted;

    public @Override void mute()
    {
        // Calling mute() while already muted does nothing, so no duplicate MUTE event is tracked.
        if ( this.muted == true )
            return;

        this.videoViewer.setVolume(0f, 0);
        this.muted = true;
        this.muteButton.setImageResource(DrawableIds.brand_volume_off);
        // This is the only place MUTE is tracked, and it requires bind() to have created
        // vastAgent.
        this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.MUTE, this.totalLength, this.currentPosition);
    }

    public @Override void unmute()
    {
        float volume;

        // When already unmuted, the current system volume ratio is reapplied without tracking or
        // changing the icon.
        if (!this.muted) {
            volume = MediaUtil.getCurrentVolume(getContext()) / MediaUtil.getMaxVolume(getContext());
            videoViewer.setVolume(volume, volume);
            return;
        }

        volume = MediaUtil.getCurrentVolume(getContext()) / MediaUtil.getMaxVolume(getContext());

        this.videoViewer.setVolume(volume, volume);
        // A ratio of 0 leaves the view muted, so the icon stays off and no UNMUTE event is sent.
        this.muted = (volume > 0) ? false : true;

        if (!this.muted) {
            this.muteButton.setImageResource(DrawableIds.brand_volume_on);
            this.vastAgent.trackEvent(VastEventTracker.TrackingEvent.UNMUTE, this.totalLength, this.currentPosition);
        }
    }



    public @Override View getVideoView() {
        return this.videoViewer;
    }

    public @Override View getLearnMoreView() {
        return this.learnMoreButton;
    }

    public @Override View getMuteView() {
        return this.muteButton;
    }

    public @Override View getProgressBarView() {
        return this.progressBar;
    }

    public @Override View getReplayView() {
        return this.replayLayout;
    }

    public @Override View getSkipView() {
        return this.skipButton;
    }

    public @Override View getSponsoredView() {
        return this.sponsoredText;
    }

    /**
     * Returns null until bind() has run.
     */
    public @Override VastEventTracker getVastAgent() {
        return this.vastAgent;
    }

    protected @Override void onWindowVisibilityChanged(final int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        if (visibility != View.VISIBLE)
            return;

        // GET_VIEW and the impression fire once per instance, the first time the window becomes
        // visible. adLoader must already be set by bind().
        if (this.viewEventPending) {
            this.viewEventPending = false;
            adLoader.reportEvent(EventType.GET_VIEW, 0, 0);
            // vastModel may still be null here if bind() failed its null checks.
            if (this.vastModel != null)
                this.vastModel.markImpressed();
            if (this.playbackListener != null)
                this.playbackListener.onImpression();
        }
    }

    /**
     * The child views are assigned once in init from the inflated layout and are never reassigned.
     */
    private Mp4Viewer videoViewer;
    private TextView skipButton;
    private TextView countdownText;
    private TextView learnMoreButton;
    private ProgressBar progressBar;
    private TextView sponsoredText;
    private ImageButton muteButton;
    private RelativeLayout replayLayout;
    private View shadowView;
}
