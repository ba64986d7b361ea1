/*
 * Calls onPreloadSuccess with loadedCount as read when it runs, and does nothing once the listener
 * is released.
 */
package com.sdk.ad;

class PreloadSuccessRunnable implements Runnable {
    final AdLoader adLoader;

    PreloadSuccessRunnable(final AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    @Override
    public void run() {
        if (adLoader.preloadListener != null) {
            adLoader.preloadListener.onPreloadSuccess(adLoader.loadedCount);
        }
    }
}
