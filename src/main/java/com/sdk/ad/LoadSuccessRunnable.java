/*
 * Carries a built view, its orientation and pcache to the main thread for loadListener, reading
 * the listener when it runs, so after release() it does nothing.
 */
package com.sdk.ad;

import android.view.View;

class LoadSuccessRunnable implements Runnable {
    final AdLoader adLoader;
    final View view;
    final int orientation;
    final int pcache;

    LoadSuccessRunnable(final AdLoader adLoader, final View view, final int orientation, final int pcache) {
        this.adLoader = adLoader;
        this.view = view;
        this.orientation = orientation;
        this.pcache = pcache;
    }

    @Override
    public void run() {
        if (adLoader.loadListener != null) {
            adLoader.loadListener.onLoadSuccess(view, orientation, pcache);
        }
    }
}
