package com.sdk.impression;

/**
 * What a video view shows: one ViewConfig per control. A control that is not enabled stays hidden;
 * an enabled one is shown once playback reaches showAfter (-1: not set, the views fill in the
 * video's length for replay and learn more). A margin of -1 keeps the layout's own.
 */
public class BrandConfig {

    public static class ViewConfig {
        public boolean enabled = true;
        public int showAfter = -1;
        public int marginLeft = -1;
        public int marginTop = -1;
        public int marginRight = -1;
        public int marginBottom = -1;
    }

    public final ViewConfig replay = new ViewConfig();
    public final ViewConfig mute = new ViewConfig();
    public final ViewConfig skip = new ViewConfig();
    public final ViewConfig learnMore = new ViewConfig();
    public final ViewConfig countdown = new ViewConfig();
    public final ViewConfig progressBar = new ViewConfig();
    public final ViewConfig sponsored = new ViewConfig();
    public final ViewConfig finish = new ViewConfig();
}
