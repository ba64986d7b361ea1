/*
 * Runnable that carries a loaded material's URL map and VastModel to a MaterialListener;
 * VastCallbackHandler posts it to the main thread so that onMaterialLoaded runs there.
 */
package com.sdk.impression;

import java.util.HashMap;

final class DeliverResultRunnable implements Runnable {

    final MaterialLoader.MaterialListener listener;
    final HashMap map;
    final VastModel vastModel;

    DeliverResultRunnable(MaterialLoader.MaterialListener listener, HashMap map, VastModel vastModel) {
        this.listener = listener;
        this.map = map;
        this.vastModel = vastModel;
    }

    @Override
    public void run() {
        listener.onMaterialLoaded(map, vastModel);
    }
}
