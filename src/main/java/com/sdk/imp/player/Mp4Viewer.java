/*
 * Wraps one MediaPlayer at a time: setVideoPath builds it, prepare and play move it through the
 * state field, and that field decides which MediaPlayer calls are made, so no call reaches the
 * player in a state where it would fail. The Surface from the TextureView callbacks and the player
 * are joined whichever arrives first. progressTask reposts itself on the view's handler while
 * playing, and detaching from the window releases the player, after which setVideoPath is needed
 * again.
 */
package com.sdk.imp.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one local video file with MediaPlayer onto a TextureView. The state listener hears every
 * change of state; while playing, the progress listener hears the position every PROGRESS_INTERVAL
 * ms, and once more at the end with the position at the length.
 */
public class Mp4Viewer extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * IDLE through PREPARED are private but still reach the state listener through setState; in
     * ERROR or RELEASED, play() matches no case and does nothing.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_RELEASED = 8;

    static final int PROGRESS_INTERVAL = 200;

    public interface ViewerReadyListener {
        void onReady();
    }

    private MediaPlayer player;
    private Surface surface;
    private int state = STATE_IDLE;
    /**
     * Set when play() is asked for before the player is prepared; onPrepared then calls play(),
     * and pause(), stop() and releasePlayer() clear it to cancel that start.
     */
    private boolean playPending;
    private int duration;
    /**
     * Kept here so each new player from setVideoPath gets the last volume set.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    private MediaPlayer.OnErrorListener errorListener;
    private PlayerCallbacks.StateListener stateListener;
    private PlayerCallbacks.ProgressListener progressListener;
    private ViewerReadyListener readyListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task ends its own chain once the state leaves PLAYING, so a run already posted
            // when pausing or completing does nothing.
            if (state == STATE_PLAYING) {
                notifyProgress(player.getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public Mp4Viewer(Context context) {
        this(context, null);
    }

    public Mp4Viewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Hands the file to a new player. False when the player does not accept it.
     */
    public boolean setVideoPath(String path) {
        // The old player is released first, so a failed setDataSource leaves player null and later
        // play() calls return at once.
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            mediaPlayer.release();
            return false;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(STATE_PREPARED);
                if (readyListener != null) {
                    readyListener.onReady();
                }
                if (playPending) {
                    play();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only a completion during playback reports; one that follows an error finds
                // STATE_ERROR and is ignored.
                if (state == STATE_PLAYING) {
                    removeCallbacks(progressTask);
                    int total = getTotal();
                    notifyProgress(total);
                    setState(STATE_COMPLETED);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                removeCallbacks(progressTask);
                setState(STATE_ERROR);
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // the state check there turns into a no-op.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        mediaPlayer.setVolume(leftVolume, rightVolume);
        // When the texture is not ready yet, onSurfaceTextureAvailable attaches the surface later.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        player = mediaPlayer;
        // Set directly, so the state listener hears no IDLE for a new player; it heard RELEASED if
        // an old one was replaced.
        state = STATE_IDLE;
        return true;
    }

    public void prepare() {
        // A stopped MediaPlayer must be prepared again before start, which is why STOPPED is
        // accepted here.
        if (player != null && (state == STATE_IDLE || state == STATE_STOPPED)) {
            setState(STATE_PREPARING);
            player.prepareAsync();
        }
    }

    /**
     * Starts or resumes playback; after the end it plays again from the start, after stop() it
     * prepares again and plays from the start. While preparing it plays once prepared.
     */
    public void play() {
        if (player == null) {
            return;
        }
        switch (state) {
            case STATE_PREPARED:
            case STATE_PAUSED:
            case STATE_COMPLETED:
                playPending = false;
                player.start();
                setState(STATE_PLAYING);
                // Removing before posting keeps a single progress chain even when play() is called
                // twice; from COMPLETED, start() plays from the beginning.
                removeCallbacks(progressTask);
                post(progressTask);
                break;
            case STATE_IDLE:
            case STATE_STOPPED:
                playPending = true;
                // prepare() moves to PREPARING; onPrepared sees playPending and comes back here
                // through the PREPARED case.
                prepare();
                break;
            case STATE_PREPARING:
                playPending = true;
                break;
        }
    }

    public void pause() {
        playPending = false;
        if (state == STATE_PLAYING) {
            removeCallbacks(progressTask);
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    public void stop() {
        playPending = false;
        // PREPARING and ERROR are left alone, so a stop during preparation only cancels the
        // pending start.
        if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_PREPARED || state == STATE_COMPLETED) {
            removeCallbacks(progressTask);
            player.stop();
            setState(STATE_STOPPED);
        }
    }

    public void seekTo(int position) {
        if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_PREPARED || state == STATE_COMPLETED) {
            player.seekTo(position);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * The length reported while the player does not know the file's own.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        // In ERROR the values are only stored and reach the next player made by setVideoPath.
        if (player != null && state != STATE_ERROR) {
            player.setVolume(left, right);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setStateListener(PlayerCallbacks.StateListener listener) {
        stateListener = listener;
    }

    public void setProgressListener(PlayerCallbacks.ProgressListener listener) {
        progressListener = listener;
    }

    public void setViewerReadyListener(ViewerReadyListener listener) {
        readyListener = listener;
    }

    private int getTotal() {
        // getDuration gives no positive length while unknown; e.g. -1 with setDuration(15000)
        // reports 15000.
        int total = player.getDuration();
        return total > 0 ? total : duration;
    }

    private void notifyProgress(int position) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(getTotal(), position);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.onPlayerStateChanged(newState);
        }
    }

    private void releasePlayer() {
        removeCallbacks(progressTask);
        playPending = false;
        if (player != null) {
            player.release();
            player = null;
            setState(STATE_RELEASED);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window frees the player; a view shown again needs setVideoPath and play
        // again.
        releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is detached from the surface before the surface is released so it never draws
        // into a freed one.
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // True tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
