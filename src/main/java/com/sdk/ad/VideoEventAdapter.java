/*
 * Bridges playback events from the video view to the loader. Every event except progress is first
 * reported with its own event type and code, then forwarded to the loader's eventListener when one
 * is set. Impression also sets impressed, which makes canShow return false.
 */
package com.sdk.ad;

import com.sdk.impression.ErrorCodes;

class VideoEventAdapter implements AdLoader.VideoEventListener {

    final AdLoader adLoader;

    VideoEventAdapter(final AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    @Override
    public void onImpression() {
        // Set before the report and the callback, so canShow is already false when the outer
        // onImpression runs.
        adLoader.impressed = true;
        adLoader.reportEvent(Events.EventType.BS_IMPRESSION, ErrorCodes.CODE_1304, 0);
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onImpression();
        }
    }

    @Override
    public void onVideoProgress(float progress) {
        // Progress is forwarded without any report, so updates send no events.
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onVideoProgress(progress);
        }
    }

    @Override
    public void onLearnMore(String curr) {
        adLoader.reportEvent(Events.EventType.BS_LEARN_MORE, ErrorCodes.CODE_1306, 0);
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onLearnMore(curr);
        }
    }

    @Override
    public void onSkip() {
        adLoader.reportEvent(Events.EventType.BS_SKIP, ErrorCodes.CODE_1307, 0);
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onSkip();
        }
    }

    @Override
    public void onReplay() {
        adLoader.reportEvent(Events.EventType.BS_REPLAY, ErrorCodes.CODE_1400, 0);
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onReplay();
        }
    }

    @Override
    public void onFinished() {
        adLoader.reportEvent(Events.EventType.BS_FINISHED, ErrorCodes.CODE_1305, 0);
        if (adLoader.eventListener != null) {
            adLoader.eventListener.onFinished();
        }
    }


}
