/*
 * Abstract base for an ad controller. The constructor stores the context, placement id and event
 * callback in protected fields for subclasses, and subclasses supply readiness, pause, resume,
 * release and binding of ad data. Muting is ignored unless a subclass overrides setMuted.
 */
package com.sdk.impression;

import android.content.Context;
import android.view.View;

import com.sdk.imp.internal.loader.AdInfo;

public abstract class BaseAdController {

    protected Context context;

    protected String placementId;

    protected AdEventListener callback;

    protected AdDataLoader.AdEventListener listener;

    public BaseAdController(Context context, String placementId, AdEventListener callback) {
        this.context = context;
        this.placementId = placementId;
        this.callback = callback;
    }

    public void setMuted(boolean isMuted) {
    }

    public abstract boolean isReady();

    public abstract void pause();

    public abstract void resume();

    public abstract void release();

    public abstract void bindData(AdInfo info);

    public interface AdEventListener {

        void onViewPrepareFailed(int errorCode);

        void onWebViewReady();

        void onAdImpression();

        void onAdClicked();

        void onViewPrepared(View view);
    }
}
