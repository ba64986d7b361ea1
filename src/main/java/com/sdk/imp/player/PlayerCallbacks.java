package com.sdk.imp.player;

/**
 * What Mp4Viewer tells its view: state changes (the Mp4Viewer.STATE_* values) and, while playing,
 * the length and position in milliseconds.
 */
public interface PlayerCallbacks {

    interface StateListener {
        void onPlayerStateChanged(int state);
    }

    interface ProgressListener {
        void onProgressUpdate(int total, int position);
    }
}
